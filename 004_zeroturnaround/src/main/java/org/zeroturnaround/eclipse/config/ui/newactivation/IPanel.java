package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;

/**
 * One panel of the activation dialog: its control, its buttons and the messages it shows.
 */
public interface IPanel {

  String getNameForPanel();

  ActivationDialogNew getDialog();

  void setDialog(ActivationDialogNew dialog);

  /**
   * Labels and states of the dialog's buttons, in order; null shows none.
   */
  ButtonData[] getButtonData();

  void onButtonPressed(int buttonId);

  void showMessage(ActivationPanelMessage message);

  void clearMessage();

  void setFieldToInvalid(String fieldName);

  void disableFormFields();

  void enableFormFields();

  void onClose();

  /**
   * Builds the panel's control in the parent.
   */
  Control getControl(Composite parent);

}

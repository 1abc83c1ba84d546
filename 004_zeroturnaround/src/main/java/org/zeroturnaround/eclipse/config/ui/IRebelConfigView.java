package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.ui.IViewSite;
import org.eclipse.ui.forms.widgets.Form;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Main JRebel Config perspective view that contains all the pages.
 * 
 */
public interface IRebelConfigView {
  
  /**
   * Returns view's site.
   * 
   * @return view's site.
   */
  IViewSite getViewSite();

  /**
   * Opens the Plugins page.
   */
  void openPagePlugins();

  /**
   * Opens the Advanced page.
   */
  void openPageAdvanced();

  /**
   * Opens the activation dialog.
   */
  void openPageActivation();
  
  PreferenceConfiguration getPrefsConfig();
  
  OverviewPage getOverviewPage();

  LicensingStatus getLicensingStatus();

  /**
   * Stores the status and passes it to every listener added through addLicensingStatusListener,
   * even when it is null or unchanged.
   */
  void setLicensingStatus(LicensingStatus licensingStatus);
  
  void addLicensingStatusListener(LicensingStatusListener l);

  Form getForm();

  void setFormMessage(String message);
  
  /**
   * newType is handed as the message type to Form.setMessage; nothing is shown once the form is
   * disposed.
   */
  void setFormMessage(String newMessage, int newType);

  JRebelConfiguration getConfiguration();
  
  /**
   * Called from setLicensingStatus with the newly stored status.
   */
  public interface LicensingStatusListener {
    public void licensingStatusChanged(LicensingStatus status);
  }
  
}

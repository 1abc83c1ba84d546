/*
 * A white cell with a text label and a status label side by side. Text is passed through
 * StringUtil.ellipsify, and status messages are shown in blue for success or red for error. The
 * status setters re-lay out the cell so the label fits its new text.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.util.StringUtil;

/**
 * Provides spacing/padding around text and message labels.
 */
public class SpacedTextAndStatusLabel extends Composite {

  private Label textLabel;
  private Label statusLabel;

  public SpacedTextAndStatusLabel(Composite container) {
    super(container, SWT.NONE);
    // Three columns with two labels keeps both labels on a single row.
    GridLayout containerLayout = new GridLayout(3, false);
    setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    setLayout(containerLayout);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    // Asks for a 500 px width within the parent grid.
    layoutData.widthHint = 500;
    setLayoutData(layoutData);

    textLabel = new Label(this, SWT.NONE);
    statusLabel = new Label(this, SWT.NONE);
  }

  public void setText(String text) {
    // Text is ellipsified; unlike the status setters, this does not trigger a layout.
    textLabel.setText(StringUtil.ellipsify(text));
  }

  public void setSuccessMessage(String text) {
    statusLabel.setText(text);
    statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
    // Re-lays out so the status label fits the new message.
    layout();
  }

  public void setErrorMessage(String text) {
    statusLabel.setText(text);
    statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
    layout();
  }
}

/*
 * Wraps one SWT button in a white composite with a one-column grid, so the button sits centred in
 * its grid cell. The listener and selection methods pass straight through to the inner button, so
 * callers can treat the whole cell as the button.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A grid cell holding one centred button of the given style (a check box in the grids), on a white
 * padded background.
 */
public class SpacedButton extends Composite {

  private final Button button;

  public SpacedButton(Composite container, int style, String tooltip) {
    super(container, SWT.NONE);
    // Display.getCurrent is null off the UI thread, so this constructor must run on it.
    setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    setLayout(new GridLayout(1, false));
    // The cell fills its grid slot both ways but claims only extra width, not extra height.
    setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    button = new Button(this, style);
    // Claiming space both ways inside the one-column layout centres the button in the cell.
    button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    button.setToolTipText(tooltip);
  }

  public void addSelectionListener(SelectionListener listener) {
    button.addSelectionListener(listener);
  }

  public boolean getSelection() {
    return button.getSelection();
  }

  public void setSelection(boolean selected) {
    button.setSelection(selected);
  }
}

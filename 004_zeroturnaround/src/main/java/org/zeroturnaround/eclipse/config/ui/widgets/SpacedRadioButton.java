/*
 * Wraps one SWT radio button in a white single-column Composite so it can sit centered in a table
 * cell; selection listeners and selection state are passed straight through to the inner button.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SpacedRadioButton extends Composite {

  private Button button;
  
  public SpacedRadioButton(Composite container) {
    super(container, 0);
    
    this.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    GridLayout containerLayout = new GridLayout(1, false);
    this.setLayout(containerLayout);
    // The wrapper fills its cell and takes extra width but not extra height; centering the button
    // below keeps it in the middle of that width.
    this.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
    
    button = new Button(this, SWT.RADIO);
    button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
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

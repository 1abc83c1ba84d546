/*
 * Adds four controls to the parent in order: a spacer, the text label, then two spacers, each
 * passed 22; the object keeps no references to them.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TableHeaderGrid {

  private static final int PREFERRED_WIDTH = 40;
  
  public TableHeaderGrid(Composite parent, String text) {
    new Spacer(parent, PREFERRED_WIDTH, SWT.DEFAULT, 22);
    
    SpacedTextLabel label = new SpacedTextLabel(parent, 22);
    label.setText(text);
    
    new Spacer(parent, PREFERRED_WIDTH, SWT.DEFAULT, 22);
    new Spacer(parent, PREFERRED_WIDTH, SWT.DEFAULT, 22);
  }
}

/*
 * Shows an SWT label in a bold copy of its default font, built from the first font data entry;
 * callers reach the label only through setLayoutData.
 */
package org.zeroturnaround.eclipse.config.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BoldLabel {

  private Label label;
  private Font boldFont;

  public BoldLabel(Composite parent, String text) {
    label = new Label(parent, SWT.NONE);
    label.setText(text);
    FontData[] fontData = label.getFont().getFontData();
    // Only the first entry gets the bold style and is used to build the font; any further entries
    // are ignored.
    fontData[0].setStyle(SWT.BOLD);
    boldFont = new Font(parent.getDisplay(), fontData[0]);
    label.setFont(boldFont);
    // the font is owned by this label and released together with it
    label.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        boldFont.dispose();
      }
    });
  }

  public void setLayoutData(Object layoutData) {
    label.setLayoutData(layoutData);
  }

}

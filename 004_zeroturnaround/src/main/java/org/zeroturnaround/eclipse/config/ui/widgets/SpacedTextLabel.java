/*
 * A padded table cell with one ellipsified text label, asking for 400 px of width and optionally
 * painted with a system colour. setText returns the cell so callers can create and fill it in one
 * expression.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.util.StringUtil;

public class SpacedTextLabel extends Composite {

  private Label l;

  public SpacedTextLabel(Composite container, int colorIndex) {
    super(container, SWT.NONE);
    // Passing -1 keeps the default background rather than looking up a system colour.
    if (colorIndex != -1) {
      setBackground(Display.getCurrent().getSystemColor(colorIndex));
    }
    GridLayout containerLayout = new GridLayout(1, false);
    setLayout(containerLayout);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    layoutData.widthHint = 400;
    setLayoutData(layoutData);

    l = new Label(this, SWT.NONE);
  }

  public SpacedTextLabel setText(String text) {
    l.setText(StringUtil.ellipsify(text));
    return this;
  }

}

package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * An empty grid cell painted in a system colour.
 */
public class Spacer extends Composite {

  public Spacer(Composite parent, int systemColorIndex) {
    this(parent, SWT.DEFAULT, SWT.DEFAULT, systemColorIndex);
  }

  /**
   * The width and height are size hints; SWT.DEFAULT leaves them to the layout.
   */
  public Spacer(Composite parent, int width, int height, int systemColorIndex) {
    super(parent, SWT.NONE);
    setBackground(Display.getCurrent().getSystemColor(systemColorIndex));
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    data.widthHint = width;
    data.heightHint = height;
    setLayoutData(data);
  }
}

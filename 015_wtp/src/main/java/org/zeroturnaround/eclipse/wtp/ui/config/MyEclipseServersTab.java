package org.zeroturnaround.eclipse.wtp.ui.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The servers tab in MyEclipse, whose server connectors are WTP servers: the same list of servers
 * with their agent check boxes.
 */
public class MyEclipseServersTab extends Composite {

  public MyEclipseServersTab(Composite parent, int style) {
    super(parent, style);
    setLayout(new FillLayout());
    new WTPServersTab(this, SWT.NONE, new WTPServerLaunchablesProvider());
  }

}

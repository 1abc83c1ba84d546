/*
 * Stand-in part of WTP's server editor (org.eclipse.wst.server.ui): the server's automatic publishing
 * setting (attribute auto-publish-setting: 1 never, 2 when resources change (default), 3 after a
 * build). The stand-in deploys nothing itself; it keeps the setting for the tools that read it.
 */
package org.eclipse.wst.server.ui.internal.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PublishingSection extends OverviewSection {

  private static final String AUTO_PUBLISH_SETTING = "auto-publish-setting";
  private static final String[] CHOICES = { "Never publish automatically", "Automatically publish when resources change",
      "Automatically publish after a build event" };
  private final Button[] buttons = new Button[CHOICES.length];

  @Override
  public void createSection(Composite parent) {
    Composite client = createSection(parent, "Publishing", "When modules are published to the server.");
    for (int i = 0; i < CHOICES.length; i++) {
      int setting = i + 1;
      buttons[i] = toolkit.createButton(client, CHOICES[i], SWT.RADIO);
      buttons[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      buttons[i].addListener(SWT.Selection, e -> {
        if (((Button) e.widget).getSelection()) {
          server.setAttribute(AUTO_PUBLISH_SETTING, setting);
        }
      });
    }
    refresh();
  }

  @Override
  protected void refresh() {
    int setting = server.getAttribute(AUTO_PUBLISH_SETTING, 2);
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].setSelection(setting == i + 1);
    }
  }
}

/*
 * Popup notification telling the user they are not subscribed to a myJRebel plan. It fills the
 * SimpleLinkNotification hooks: the title, the shell height, message text linking to the plans
 * page, an extra link that opens the JRebel overview page, and the two gradient colours.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCentre;
import org.zeroturnaround.eclipse.notifications.SimpleLinkNotification;

public class MyJRebelNoPlanNotification extends SimpleLinkNotification {

  @Override
  public String getTitle() {
    return "Subscribe to a myJRebel plan!";
  }

  @Override
  public int getShellHeight() {
    return 140;
  }

  @Override
  public String getNotificationText() {
    return "You are not subscribed to a myJRebel plan. Go to <a href=\"https://portal.example/plans/available?source=eclipse-popup\">Available Plans</a> on portal.example and subscribe.";
  }

  @Override
  protected void createAdditionalControls(Composite container) {
    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    // The href "overview" is not a URL; the listener below opens the overview page for any
    // selection on this link, whichever anchor is clicked.
    link.setText("You can check by refreshing the \"About\" section on the <a href=\"overview\">Overview page</a>.");

    link.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        JRebelConfigCentre.openOverview(true);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });
  }

  @Override
  protected void setBackgroundGradient(GC gc) {
    // Sets the two GC colours that the notification gradient is painted with.
    gc.setBackground(SWTResourceManager.getColor(243, 189, 177));
    gc.setForeground(SWTResourceManager.getColor(249, 231, 226));
  }
}

/*
 * Builds the body of a popup that points the user to the JRebel configuration center. The body is
 * a wrapping text label across a three-column grid, then a link whose caption depends on whether
 * the center is already open, then an optional control from the subclass. Subclasses supply the
 * text through getNotificationText and may add a control through createAdditionalLink. Clicking
 * the main link opens the overview page and then closes this popup through NotificationManager.
 */
package org.zeroturnaround.eclipse.config.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;

public abstract class AbstractConfigureJRebelNotification extends PopupNotification {

  protected abstract String getNotificationText();

  protected void createAdditionalLink(Composite container) {
    // optional extension point
  }

  @Override
  public Control createContentArea(Composite parent) {
    final Composite container = new Composite(parent, SWT.NONE);
    // Three columns: the label fills the whole first row, and the main link plus any extra link
    // share the second row.
    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    final Label label = new Label(container, SWT.WRAP);
    // The label spans all 3 columns and grabs both directions, so the wrapped text takes whatever
    // space the popup gives it.
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    label.setText(getNotificationText());

    // Read once while the content is built, so the caption does not change if the center opens or
    // closes while the popup is showing.
    boolean isConfigCenterOpen = JRebelConfigCenter.isOpen();

    Link configLink = new Link(container, SWT.NONE);
    configLink.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
    configLink.setText(isConfigCenterOpen ? "<a>Go to Overview page</a>" : "<a>Open JRebel Configuration</a>");
    configLink.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        JRebelConfigCenter.openOverview();
        // Closes the popup only after the overview has been requested, so one click both navigates
        // and dismisses.
        NotificationManager.close(AbstractConfigureJRebelNotification.this);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
      }
    });

    // Called after the main link, so a subclass control lands in the next cell of the same row.
    createAdditionalLink(container);

    return container;
  }
}

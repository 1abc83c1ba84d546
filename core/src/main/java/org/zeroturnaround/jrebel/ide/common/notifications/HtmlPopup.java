/*
 * A link notification whose title, HTML text and level are fixed when it is built. The level
 * chooses the icon, through a DynamicNotification made just to get it, and the display time: zero
 * for ERROR, otherwise the superclass's time. isSameAs treats two of them as the same when title
 * and HTML are equal.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.eclipse.jface.resource.ImageDescriptor;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.eclipse.notifications.SimpleLinkNotification;

/**
 * A popup showing an HTML message; errors stay until closed.
 */
class HtmlPopup extends SimpleLinkNotification {

  private final String title;
  private final String html;
  private final DynamicNotification.Level level;

  HtmlPopup(String title, String html, DynamicNotification.Level level) {
    this.title = title;
    this.html = html;
    this.level = level;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getNotificationText() {
    return html;
  }

  @Override
  public int getDisplayTimeInMillis() {
    return level == DynamicNotification.Level.ERROR ? 0 : super.getDisplayTimeInMillis();
  }

  @Override
  public ImageDescriptor getTitleIcon() {
    // A throwaway DynamicNotification with the same title, text and level supplies the icon that
    // level would show.
    return new DynamicNotification(title, html, level).getTitleIcon();
  }

  @Override
  protected boolean isSameAs(PopupNotification other) {
    // The level is not compared, so the same title and HTML at another level count as the same
    // popup.
    return other instanceof HtmlPopup && title.equals(other.getTitle()) && html.equals(((HtmlPopup) other).html);
  }
}

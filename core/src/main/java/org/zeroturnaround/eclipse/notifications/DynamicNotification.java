/*
 * A popup whose title, text and level are given when it is made. The level picks the title icon
 * and whether the popup closes by itself. The text goes into one wrapping label.
 */
package org.zeroturnaround.eclipse.notifications;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A popup with a title and a plain text, made on the spot.
 */
public class DynamicNotification extends PopupNotification {

  public enum Level {
    INFO, WARNING, ERROR
  }

  private final String title;
  private final String text;
  private final Level level;

  public DynamicNotification(String title, String text, Level level) {
    this.title = title;
    this.text = text;
    this.level = level;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public String getText() {
    return text;
  }

  public Level getLevel() {
    return level;
  }

  @Override
  public int getDisplayTimeInMillis() {
    // ERROR returns 0, which keeps the popup open until it is closed; INFO and WARNING keep the
    // inherited time.
    return level == Level.ERROR ? 0 : super.getDisplayTimeInMillis();
  }

  @Override
  public ImageDescriptor getTitleIcon() {
    // INFO falls to the default branch and gets the inherited icon.
    switch (level) {
    case ERROR:
      return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
    case WARNING:
      return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
    default:
      return super.getTitleIcon();
    }
  }

  @Override
  public Control createContentArea(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    // SWT.WRAP with fill data lets long text break into lines within the width the popup gives it.
    Label label = new Label(container, SWT.WRAP);
    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    label.setText(text);
    return container;
  }

  @Override
  protected boolean isSameAs(PopupNotification other) {
    // Equal title and text make two dynamic notifications the same, whatever their levels, so
    // notifyIfNotOpen skips the second one.
    return other instanceof DynamicNotification && title.equals(other.getTitle())
        && text.equals(((DynamicNotification) other).text);
  }

}

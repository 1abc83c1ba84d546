package org.zeroturnaround.eclipse.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.zeroturnaround.eclipse.BrowserUtil;

/**
 * A popup with a text that may hold links (HTML, of which only links and line breaks are kept).
 * Web links open in the browser; any other link goes to linkActivated.
 */
public abstract class SimpleLinkNotification extends PopupNotification {

  /** The popup is at most 400 pixels wide; the text wraps within it. */
  private static final int TEXT_WIDTH = 340;

  public abstract String getNotificationText();

  /** The height of the popup's content; SWT.DEFAULT lets it fit the text. */
  public int getShellHeight() {
    return SWT.DEFAULT;
  }

  /** Adds controls below the text. */
  protected void createAdditionalControls(Composite container) {
  }

  /** Sets the GC's background and foreground to the two ends of a gradient behind the content. */
  protected void setBackgroundGradient(GC gc) {
  }

  /** A link that is no web address was clicked. */
  protected void linkActivated(String href) {
  }

  @Override
  public Control createContentArea(Composite parent) {
    final Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.heightHint = getShellHeight();
    container.setLayoutData(data);
    container.setBackgroundMode(SWT.INHERIT_FORCE);
    container.addPaintListener(e -> {
      Color background = e.gc.getBackground();
      setBackgroundGradient(e.gc);
      if (!e.gc.getBackground().equals(background)) {
        Rectangle area = container.getClientArea();
        e.gc.fillGradientRectangle(0, 0, area.width, area.height, true);
      }
    });
    Link link = new Link(container, SWT.WRAP);
    GridData linkData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    linkData.widthHint = TEXT_WIDTH;
    link.setLayoutData(linkData);
    link.setText(toLinkText(getNotificationText()));
    link.addListener(SWT.Selection, e -> {
      if (e.text.startsWith("http:") || e.text.startsWith("https:")) {
        BrowserUtil.openUrlInExternalBrowser(e.text);
      } else {
        linkActivated(e.text);
      }
    });
    createAdditionalControls(container);
    return container;
  }

  /** HTML as the text of an SWT Link: links and line breaks kept, other markup dropped. */
  static String toLinkText(String html) {
    return html.replaceAll("(?is)<head>.*?</head>", "")
        .replaceAll("(?i)<br\\s*/?>|</p>", "\n")
        .replaceAll("(?i)<(?!/?a[\\s>])[^>]*>", "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        .replaceAll("&(?![^<>]*>)", "&&")
        .trim();
  }

}

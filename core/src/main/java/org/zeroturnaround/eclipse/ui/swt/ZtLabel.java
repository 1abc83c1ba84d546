package org.zeroturnaround.eclipse.ui.swt;

import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A label put together piece by piece: text, bold text, images and links flow in a line, and
 * newline() starts the next line. Each call returns the label, so pieces can be chained.
 */
public class ZtLabel extends Composite {

  private static final Pattern BREAK = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
  private static final Pattern TAG_OTHER_THAN_LINK = Pattern.compile("</?(?!a[\\s>/])(?!/a>)[a-zA-Z][^>]*>");

  private final LocalResourceManager images;
  private Composite line;

  public ZtLabel(Composite parent) {
    super(parent, SWT.NONE);
    setBackground(parent.getBackground());
    setBackgroundMode(SWT.INHERIT_FORCE);
    images = new LocalResourceManager(JFaceResources.getResources(), this);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.verticalSpacing = 2;
    setLayout(layout);
  }

  public ZtLabel text(String text) {
    Label label = new Label(currentLine(), SWT.NONE);
    label.setText(text == null ? "" : text);
    return added();
  }

  public ZtLabel bold(String text) {
    Label label = new Label(currentLine(), SWT.NONE);
    label.setText(text);
    label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    return added();
  }

  /**
   * An image of a bundle; the piece is left out when the bundle has no such image.
   */
  public ZtLabel image(String path, String bundleId) {
    ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(bundleId, path);
    if (descriptor != null) {
      new Label(currentLine(), SWT.NONE).setImage(images.createImageWithDefault(descriptor));
    }
    return added();
  }

  /**
   * A link showing the text; clicking it calls the listener.
   */
  public ZtLabel link(String text, Listener listener) {
    Link link = new Link(currentLine(), SWT.NONE);
    link.setText("<a>" + text.replace("&", "&&") + "</a>");
    link.addListener(SWT.Selection, listener);
    return added();
  }

  /**
   * Text with HTML links and line breaks. Clicking a link calls the listener with the link's
   * address in the event's text; tags other than links are dropped.
   */
  public ZtLabel fromText(String html, Listener listener) {
    String[] lines = BREAK.split(html == null ? "" : html, -1);
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) {
        newline();
      }
      Link link = new Link(currentLine(), SWT.NONE);
      link.setText(TAG_OTHER_THAN_LINK.matcher(lines[i]).replaceAll("").trim());
      link.addListener(SWT.Selection, listener);
    }
    return added();
  }

  public ZtLabel newline() {
    if (line == null) {
      currentLine();
    }
    line = null;
    return this;
  }

  /**
   * Removes every piece.
   */
  public ZtLabel clear() {
    for (Control child : getChildren()) {
      child.dispose();
    }
    line = null;
    return added();
  }

  private Composite currentLine() {
    if (line == null) {
      line = new Composite(this, SWT.NONE);
      RowLayout layout = new RowLayout(SWT.HORIZONTAL);
      layout.marginLeft = layout.marginRight = layout.marginTop = layout.marginBottom = 0;
      layout.marginWidth = layout.marginHeight = 0;
      layout.spacing = 3;
      layout.center = true;
      line.setLayout(layout);
      line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }
    return line;
  }

  private ZtLabel added() {
    layout(true, true);
    return this;
  }

}

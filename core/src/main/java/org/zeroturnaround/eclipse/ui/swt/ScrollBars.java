package org.zeroturnaround.eclipse.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A scrolled area: build into {@link #content}, then call {@link #contentsChanged()} so the scroll
 * bars follow the content's size.
 */
public class ScrollBars {

  public final Composite content;
  private final ScrolledComposite scrolled;

  /**
   * @param style the scroll bars to offer, e.g. SWT.V_SCROLL | SWT.H_SCROLL
   */
  public ScrollBars(Composite parent, int style) {
    scrolled = new ScrolledComposite(parent, style);
    scrolled.setBackground(parent.getBackground());
    scrolled.setExpandHorizontal(true);
    scrolled.setExpandVertical(true);
    if (parent.getLayout() instanceof GridLayout) {
      scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
    content = new Composite(scrolled, SWT.NONE);
    content.setBackground(parent.getBackground());
    content.setLayout(new GridLayout(1, false));
    scrolled.setContent(content);
  }

  public void contentsChanged() {
    contentsChanged(content);
  }

  /**
   * Updates the scrolled area that holds the control, if any, to the size of its content. An area
   * that scrolls only vertically keeps its content as wide as itself.
   */
  public static void contentsChanged(Control control) {
    for (Control c = control; c != null; c = c.getParent()) {
      if (c instanceof ScrolledComposite) {
        ScrolledComposite sc = (ScrolledComposite) c;
        if (sc.getContent() != null) {
          boolean vertical = (sc.getStyle() & SWT.H_SCROLL) == 0;
          int width = vertical && sc.getClientArea().width > 0 ? sc.getClientArea().width : SWT.DEFAULT;
          Point size = sc.getContent().computeSize(width, SWT.DEFAULT, true);
          if (vertical) {
            sc.setMinHeight(size.y);
          } else {
            sc.setMinSize(size);
          }
          sc.layout(true, true);
        }
        return;
      }
    }
  }

}

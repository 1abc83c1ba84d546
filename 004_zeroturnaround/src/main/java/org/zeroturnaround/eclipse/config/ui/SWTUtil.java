package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;

/**
 * Layout helper methods for SWT.
 */
public class SWTUtil {

  /**
   * Method recomputes layouts (mainly expandbar specific).
   * Walks up the parents until a ScrolledComposite or the top-level control is reached.
   *
   * @param c the control to start from
   */
  public static void revalidateLayout(Control c) {
    // The starting control is checked first, then parents until a ScrolledComposite or the
    // top-level control, which has no parent.
    do {
      if (c instanceof ExpandBar) {
        ExpandBar exp = (ExpandBar) c;
        for (ExpandItem item : exp.getItems()) {
          Control control = item.getControl();
          // Each item's height follows its control's preferred height at the bar's current width,
          // so wrapped content gets the rows it needs.
          Point size = control.computeSize(exp.getSize().x, SWT.DEFAULT, true);
          item.setHeight(size.y);
        }
      }
      c = c.getParent();
    } while (c != null && c.getParent() != null && !(c instanceof ScrolledComposite));
    if (c instanceof ScrolledComposite) {
      ScrolledComposite sc = (ScrolledComposite) c;
      // Without expansion the content sizes itself; otherwise the minimum size decides when
      // scrollbars appear.
      if (!sc.getExpandHorizontal() && !sc.getExpandVertical()) {
        sc.getContent().pack(true);
      } else {
        sc.setMinSize(sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
      }
    }
    if (c instanceof Composite) {
      ((Composite) c).layout(true, true);
    }
  }

  public static void reValidateScrolledComposite(Composite c) {
    ScrollBars.contentsChanged(c);
  }

}

package org.zeroturnaround.eclipse.ui;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Widget helpers.
 */
public class SWTUtil {

  /**
   * Gives the control its font in the style (SWT.BOLD, SWT.ITALIC, ...); the new font goes with the
   * control.
   */
  public static void setFontStyle(Control control, int style) {
    FontData[] data = control.getFont().getFontData();
    for (FontData fontData : data) {
      fontData.setStyle(style);
    }
    Font font = new Font(control.getDisplay(), data);
    control.setFont(font);
    control.addDisposeListener(e -> font.dispose());
  }

  /**
   * The first control of the type among the composite's descendants, depth first; null when there
   * is none.
   */
  public static <T extends Control> T findFirstChildOfType(Composite parent, Class<T> type) {
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      if (child instanceof Composite) {
        T found = findFirstChildOfType((Composite) child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

}

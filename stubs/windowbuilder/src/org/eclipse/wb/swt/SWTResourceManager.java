/*
 * Stand-in for WindowBuilder's generated helper of the same name (no registry serves it): caches
 * colours and fonts so screens can ask for them by value.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

  private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();
  private static final Map<String, Font> fonts = new HashMap<String, Font>();

  public static Color getColor(int systemColorId) {
    return Display.getCurrent().getSystemColor(systemColorId);
  }

  public static Color getColor(int r, int g, int b) {
    return getColor(new RGB(r, g, b));
  }

  public static Color getColor(RGB rgb) {
    Color color = colors.get(rgb);
    if (color == null) {
      color = new Color(Display.getCurrent(), rgb);
      colors.put(rgb, color);
    }
    return color;
  }

  public static Font getFont(String name, int height, int style) {
    String key = name + '|' + height + '|' + style;
    Font font = fonts.get(key);
    if (font == null) {
      font = new Font(Display.getCurrent(), new FontData(name, height, style));
      fonts.put(key, font);
    }
    return font;
  }

  public static Font getBoldFont(Font baseFont) {
    return getDerivedFont(baseFont, org.eclipse.swt.SWT.BOLD);
  }

  protected static Font getDerivedFont(Font baseFont, int style) {
    FontData data = baseFont.getFontData()[0];
    return getFont(data.getName(), data.getHeight(), style);
  }

}

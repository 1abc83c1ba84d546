/*
 * Stand-in for a resource helper kept beside WindowBuilder's (no registry serves it): derives the
 * italic variant of a font.
 */
package org.eclipse.wb.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

public class MyResourceManager extends SWTResourceManager {

  public static Font getItalicFont(Font baseFont) {
    return getDerivedFont(baseFont, SWT.ITALIC);
  }

}

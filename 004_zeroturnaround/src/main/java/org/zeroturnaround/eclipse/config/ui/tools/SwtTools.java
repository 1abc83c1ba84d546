package org.zeroturnaround.eclipse.config.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Small SWT helpers of the configuration screens.
 */
public class SwtTools {

  private static final int SPACING = 10;

  /**
   * Adds an empty row of {@value #SPACING} pixels to a parent with a grid layout.
   */
  public static void addSpacing(Composite parent) {
    Label spacer = new Label(parent, SWT.NONE);
    spacer.setBackground(parent.getBackground());
    GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
    data.heightHint = SPACING;
    spacer.setLayoutData(data);
  }

  /**
   * A new image that shows the given one with a transparent margin of the given width on every
   * side, or null when there is no image. The caller disposes the new image.
   */
  public static Image increaseImage(Display display, Image image, int margin) {
    if (image == null) {
      return null;
    }
    ImageData source = image.getImageData();
    ImageData target = new ImageData(source.width + 2 * margin, source.height + 2 * margin, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
    target.alphaData = new byte[target.width * target.height];
    for (int y = 0; y < source.height; y++) {
      for (int x = 0; x < source.width; x++) {
        int pixel = source.getPixel(x, y);
        int alpha = pixel == source.transparentPixel ? 0 : source.getAlpha(x, y);
        target.setPixel(x + margin, y + margin, target.palette.getPixel(source.palette.getRGB(pixel)));
        target.setAlpha(x + margin, y + margin, alpha);
      }
    }
    return new Image(display, target);
  }

}

/*
 * A padded cell holding one centred image label with a tooltip, optionally acting as a button that
 * runs a callback on mouse release. setAsClickableButton switches between the clickable state
 * (listener attached, normal image, hand cursor) and the disabled state (listener removed,
 * disabled image or none, default cursor). isListenerAdded keeps attach and detach balanced across
 * repeated calls.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.ResourceManager;

public class SpacedIcon extends Composite {

  private Label label;
  private final Image image;
  private final MouseListener mouseListener;
  /**
   * Guards against attaching the listener twice, which would run onClick twice per click.
   */
  private boolean isListenerAdded;
  private Image disabledImage;

  public SpacedIcon(Composite container, String bundleName, String iconPath, int backgroundColorIndex, String tooltip) {
    this(container, bundleName, iconPath, backgroundColorIndex, tooltip, null);
  }

  public SpacedIcon(Composite container, String bundleName, String iconPath, int backgroundColorIndex, String tooltip, final Runnable onClick) {
    super(container, SWT.NONE);
    // backgroundColorIndex is an SWT system colour constant such as SWT.COLOR_WHITE, and
    // Display.getCurrent() is non-null only on the UI thread.
    setBackground(Display.getCurrent().getSystemColor(backgroundColorIndex));
    GridLayout containerLayout = new GridLayout(1, false);
    setLayout(containerLayout);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    setLayoutData(layoutData);

    label = new Label(this, SWT.NONE);
    image = ResourceManager.getPluginImage(bundleName, iconPath);
    label.setImage(image);
    label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    label.setToolTipText(tooltip);
    // Without a callback the cell is a plain image and starts non-clickable.
    if (onClick != null) {
      mouseListener = new MouseAdapter() {
        @Override
        public void mouseUp(MouseEvent e) {
          onClick.run();
        }
      };
      setAsClickableButton(true);
    } else {
      mouseListener = null;
    }
  }

  /**
   * Has effect only on later calls to setAsClickableButton(false); it does not change the current
   * image.
   */
  public void setDisabledButtonImage(String bundleName, String iconPath) {
    disabledImage = ResourceManager.getPluginImage(bundleName, iconPath);
  }

  public void setAsClickableButton(boolean clickable) {
    if (clickable) {
      if (!isListenerAdded) {
        label.addMouseListener(mouseListener);
        isListenerAdded = true;
      }
      label.setImage(image);

      setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
    } else {
      if (isListenerAdded) {
        label.removeMouseListener(mouseListener);
        isListenerAdded = false;
      }

      // With no disabled image set, the label shows no image at all.
      label.setImage(disabledImage == null ? null : disabledImage);
      setCursor(null);
    }
    // Re-lays out the cell because the image swap can change the label's size.
    layout();
  }
}

/*
 * Reads and writes plain text on the system clipboard. Each call opens its own Clipboard and
 * disposes it in a finally block, so the handle is released even when the transfer throws.
 */
package org.zeroturnaround.eclipse.config.util;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Plain text on the system clipboard.
 */
public class ClipboardUtil {

  public static void setTextContents(Display display, String text) {
    Clipboard clipboard = new Clipboard(display);
    try {
      // Replaces whatever the clipboard held with this single text item.
      clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
    } finally {
      clipboard.dispose();
    }
  }

  /**
   * The clipboard's text, or null when it holds none.
   */
  public static String getTextContents(Display display) {
    Clipboard clipboard = new Clipboard(display);
    try {
      // TextTransfer yields a String, or null when the clipboard holds no text.
      return (String) clipboard.getContents(TextTransfer.getInstance());
    } finally {
      clipboard.dispose();
    }
  }

}

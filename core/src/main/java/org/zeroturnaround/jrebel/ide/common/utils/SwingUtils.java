package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.EventQueue;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Runs desktop (AWT) calls on their own event thread.
 */
public class SwingUtils {

  private static final Log log = Log.getInstance(SwingUtils.class);

  /** Runs the operation later on the AWT event thread; what it throws is logged. */
  public static void safeSwingOperation(final Runnable operation) {
    EventQueue.invokeLater(() -> {
      try {
        operation.run();
      } catch (Throwable t) {
        log.error("Desktop operation failed", t);
      }
    });
  }
}

package org.zeroturnaround.eclipse.util;

import org.eclipse.swt.widgets.Display;

/**
 * Workbench helpers.
 */
public class EclipseUtil {

  /**
   * Runs the task now when called on the UI thread, otherwise later on it.
   */
  public static void runInUiThread(Runnable task) {
    if (Display.getCurrent() != null) {
      task.run();
    } else {
      Display.getDefault().asyncExec(task);
    }
  }

}

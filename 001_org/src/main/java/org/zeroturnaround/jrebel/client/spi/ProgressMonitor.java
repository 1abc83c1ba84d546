package org.zeroturnaround.jrebel.client.spi;

/**
 * Progress of a long task, as library code sees it. The IDE wraps its own progress monitor in one.
 */
public interface ProgressMonitor {

  /**
   * Never cancelled; reports nowhere.
   */
  ProgressMonitor NONE = new ProgressMonitor() {
    public boolean isCanceled() {
      return false;
    }

    public void subTask(String name) {
    }
  };

  /**
   * Whether the user asked to stop; long tasks check it and return early.
   */
  boolean isCanceled();

  /**
   * Names the step now in progress.
   */
  void subTask(String name);

}

package org.zeroturnaround.eclipse.jrebel.config;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Writes the agent configuration to disk in the background. Requests that come while a save is
 * pending are folded into it; a request that comes during a save gives one more save afterwards.
 */
public class ConfigurationSaveQueue {

  private static final SaveJob job = new SaveJob();

  public static void schedule(JRebelConfiguration configuration) {
    synchronized (job) {
      job.configuration = configuration;
    }
    job.schedule(100);
  }

  /**
   * Blocks until the pending save, if any, is on disk.
   */
  public static void waitForSave() {
    try {
      job.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static class SaveJob extends Job {

    JRebelConfiguration configuration;

    SaveJob() {
      super("Saving agent configuration");
      setSystem(true);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
      JRebelConfiguration toSave;
      synchronized (this) {
        toSave = configuration;
        configuration = null;
      }
      if (toSave != null) {
        toSave.save();
      }
      return Status.OK_STATUS;
    }
  }

}

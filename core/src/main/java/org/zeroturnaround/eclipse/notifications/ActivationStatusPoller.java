/*
 * Keeps one poller per LicensingGetter in a static map; getInstance adds it and removeListener
 * drops it once no listener waits. addListener puts a listener in the waiting set and schedules a
 * system job five seconds ahead. Each run of the job reads the licence status. While the status is
 * loading the job schedules itself again; otherwise it hands the status to every waiting listener
 * and empties the set. removeListener cancels the job when the set becomes empty.
 */
package org.zeroturnaround.eclipse.notifications;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Follows a pending activation: while a listener's status is loading, the licence is read again
 * every few seconds, and the listener gets the first status that is not loading.
 */
public class ActivationStatusPoller {

  public interface Listener {
    void onLicenseStatusUpdate(LicensingStatus status);
  }

  static final long INTERVAL_MS = 5000;

  private static final Log log = Log.getInstance(ActivationStatusPoller.class);
  /**
   * Guarded by the class lock: getInstance is static synchronized, and removeListener takes the
   * same lock.
   */
  private static final Map<LicensingGetter, ActivationStatusPoller> pollers = new HashMap<LicensingGetter, ActivationStatusPoller>();

  private final LicensingGetter getter;
  private final Set<Listener> waiting = new CopyOnWriteArraySet<Listener>();
  private final Job job = new Job("Checking license activation") {
    @Override
    protected IStatus run(IProgressMonitor monitor) {
      poll();
      return Status.OK_STATUS;
    }
  };

  private ActivationStatusPoller(LicensingGetter getter) {
    this.getter = getter;
    job.setSystem(true);
  }

  /** The poller that reads the licence through this getter. */
  public static synchronized ActivationStatusPoller getInstance(LicensingGetter getter) {
    ActivationStatusPoller poller = pollers.get(getter);
    if (poller == null) {
      poller = new ActivationStatusPoller(getter);
      pollers.put(getter, poller);
    }
    return poller;
  }

  /**
   * Follows the status for the listener when it is loading; any other status ends the following.
   */
  public void addListener(Listener listener, LicensingStatus status) {
    // A null status counts as not loading, so the listener is simply removed and not followed.
    if (status != null && status.isLoading()) {
      waiting.add(listener);
      job.schedule(INTERVAL_MS);
    } else {
      removeListener(listener);
    }
  }

  public void removeListener(Listener listener) {
    waiting.remove(listener);
    if (waiting.isEmpty()) {
      job.cancel();
      synchronized (ActivationStatusPoller.class) {
        pollers.remove(getter);
      }
    }
  }

  private void poll() {
    // A run that starts after the last listener left reads nothing and does not schedule itself
    // again.
    if (waiting.isEmpty()) {
      return;
    }
    LicensingStatus status;
    try {
      status = getter.getLicensing2().getLicensingStatus();
    } catch (RuntimeException e) {
      log.error("Reading the license failed", e);
      status = new LicensingStatus(null, "License information query failed. Check the Error Log for details.");
    }
    // Still loading: no listener is told, and the next read comes five seconds later.
    if (status.isLoading()) {
      job.schedule(INTERVAL_MS);
      return;
    }
    // The copy-on-write set iterates over a snapshot, so removing while looping is allowed; each
    // listener is taken out before it is called.
    for (Listener listener : waiting) {
      waiting.remove(listener);
      listener.onLicenseStatusUpdate(status);
    }
  }
}

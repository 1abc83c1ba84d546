package org.zeroturnaround.jrebel.client.licensing;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps the last licence status seen and tells its listeners when it changes. It learns of every
 * status JRebelLicensing reads, of every activation outcome, and reads the licence again every few
 * minutes once watch() was called.
 */
public final class Watcher {

  public interface Listener {
    void licenseStatusChanged(LicensingStatus newStatus);
  }

  static final long POLL_INTERVAL_MS = 10 * 60 * 1000;

  private static final Log log = Log.getInstance(Watcher.class);
  private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
  private static LicensingStatus lastStatus;
  private static Timer timer;

  private Watcher() {
  }

  /** The last status seen, or null before the licence was first read. */
  public static synchronized LicensingStatus getLastLicensingStatus() {
    return lastStatus;
  }

  public static void listenForLicenseChange(Listener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public static void removeLicenseChangeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** Reads the licence through licensing every few minutes from now on (the first call wins). */
  public static synchronized void watch(final JRebelLicensing licensing) {
    if (timer != null) {
      return;
    }
    timer = new Timer("License watcher", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          licensing.getLicensingStatus();
        } catch (RuntimeException e) {
          log.error("Reading the license failed", e);
        }
      }
    }, POLL_INTERVAL_MS, POLL_INTERVAL_MS);
  }

  static void statusSeen(LicensingStatus status) {
    LicensingStatus previous;
    synchronized (Watcher.class) {
      previous = lastStatus;
      lastStatus = status;
    }
    if (status.equals(previous)) {
      return;
    }
    log.debug("License status changed: {}", status);
    for (Listener listener : listeners) {
      try {
        listener.licenseStatusChanged(status);
      } catch (RuntimeException e) {
        log.error("License listener failed", e);
      }
    }
  }
}

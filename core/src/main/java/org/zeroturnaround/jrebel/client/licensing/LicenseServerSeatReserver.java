/*
 * Runs at most one timer, because start cancels any earlier one first. From start until stop, the
 * timer checks the last seen licence status right away and then every five minutes. It asks the
 * licensing to renew the seat only when that licence has source 3.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * While started, renews this machine's seat every few minutes when the licence comes from a
 * license server.
 */
public final class LicenseServerSeatReserver {

  /**
   * 5 × 60 × 1000 = 300000 ms, which is five minutes.
   */
  static final long INTERVAL_MS = 5 * 60 * 1000;

  private static final Log log = Log.getInstance(LicenseServerSeatReserver.class);
  private static Timer timer;

  private LicenseServerSeatReserver() {
  }

  public static synchronized void start(final JRebelLicensing licensing) {
    stop();
    // A daemon thread, so a running timer does not keep the JVM alive.
    timer = new Timer("License seat reserver", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        LicensingStatus status = Watcher.getLastLicensingStatus();
        if (status == null || status.license == null || status.license.getLicenseSource() != 3) {
          return;
        }
        try {
          licensing.reserveSeat();
        } catch (Licensing.ActivationException e) {
          // A refusal is only logged, and the next run tries again.
          log.warn("Seat reservation refused: {}", licensing.extractMessage(e));
        }
      }
    }, 0, INTERVAL_MS);
  }

  public static synchronized void stop() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}

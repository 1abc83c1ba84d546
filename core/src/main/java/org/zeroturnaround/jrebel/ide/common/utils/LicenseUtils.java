package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.util.Calendar;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Questions about a licence status. A null status, or one without a licence, is neither trial nor
 * non-trial.
 */
public class LicenseUtils {

  private static final Log log = Log.getInstance(LicenseUtils.class);

  /** Whether the licence last seen comes from a license server. */
  public static boolean isPreferredLicenseServer() {
    return isPreferredLicenseServer(Watcher.getLastLicensingStatus());
  }

  public static boolean isPreferredLicenseServer(LicensingStatus status) {
    return status != null && status.license != null && status.license.getLicenseSource() == 3;
  }

  /** Whether the licence last seen comes from an online account. */
  public static boolean isPreferredMyJRebel() {
    LicensingStatus status = Watcher.getLastLicensingStatus();
    return status != null && status.license != null && status.license.getLicenseSource() == 1;
  }

  public static boolean isTrial(LicensingStatus status) {
    return status != null && status.license != null && status.license.isTrial();
  }

  public static boolean isNonTrial(LicensingStatus status) {
    return status != null && status.license != null && !status.license.isTrial();
  }

  public static boolean isValidTrial(LicensingStatus status) {
    return isTrial(status) && status.isValid();
  }

  public static boolean isValidNonTrial(LicensingStatus status) {
    return isNonTrial(status) && status.isValid();
  }

  public static boolean isExpiredTrial(LicensingStatus status) {
    return isTrial(status) && !status.isValid();
  }

  public static boolean isExpiredNonTrial(LicensingStatus status) {
    return isNonTrial(status) && !status.isValid();
  }

  /** The end of a trial this machine had, or null. */
  public static Calendar getDetectedTrialEndDate() {
    return Licensing.getDetectedTrialEndDate();
  }

  /**
   * The configured licence file, else jrebel.lic in the user's agent folder, when it exists; else
   * null.
   */
  public static File findDefaultLicenseFile() {
    File configured = JRebelConfiguration.getDefault().licenseFile().getValue();
    if (configured != null && configured.isFile()) {
      return configured;
    }
    File inHome = new File(JRebelCommon.getUserHomeDir(), "jrebel.lic");
    return inHome.isFile() ? inHome : null;
  }

  public static void traceLog(LicensingStatus status) {
    log.trace("Licensing status: {}", status);
  }
}

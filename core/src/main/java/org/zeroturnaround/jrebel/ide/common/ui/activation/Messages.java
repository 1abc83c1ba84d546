/*
 * Builds the activation confirmation sentences from a status's licence, adding the end date when
 * the licence has one. until returns nothing when there is no date, so each sentence still reads
 * as a whole sentence without it.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;
import java.util.Locale;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Texts of the activation confirmation.
 */
public class Messages {

  public static String getTrialActivatedMessage(LicensingStatus status) {
    return "Your free trial is activated" + until(status, " and valid until ") + ".";
  }

  public static String getTrialActiveMessage(LicensingStatus status) {
    return "You are using a free trial" + until(status, " valid until ") + ".";
  }

  public static String getLicenseActivatedMessage(LicensingStatus status) {
    // The licensee is optional; without one the sentence is "Your license is activated", then the
    // date part if any, then ".".
    String licensee = status.license.getLicenseeName();
    return "Your license is activated" + (licensee != null ? " for " + licensee : "") + until(status, ", valid until ")
        + ".";
  }

  public static String getTrialExpiredMessage(LicensingStatus status) {
    // Only one of the two endings applies: with a date, "Your license expired on " and the date;
    // without one, "Your license has expired". Both go on with the advice to buy or enter a
    // licence.
    return "Your license" + until(status, " expired on ") + (status.license.getValidUntil() == null ? " has expired" : "")
        + ". Buy a license or enter one you have.";
  }

  private static String until(LicensingStatus status, String prefix) {
    Calendar until = status.license.getValidUntil();
    // English month name, then the day of the month without zero padding, a comma and the
    // four-digit year; "%2$" takes all three fields from the one calendar argument.
    return until == null ? "" : String.format(Locale.ENGLISH, "%s%2$tB %2$te, %2$tY", prefix, until);
  }
}

package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The IDE's way to the agent's licence check: reads the licence and sends activations to it. Every
 * status read and every activation outcome is reported to the Watcher.
 */
public class JRebelLicensing {

  private static final Log log = Log.getInstance(JRebelLicensing.class);

  static final String NO_LICENSE = "No license is activated. Start a trial or activate a license.";

  private volatile boolean usingNetworkProxy;

  public LicensingStatus getLicensingStatus() {
    return seen(statusOf(Licensing.getLicenseInfo(), null));
  }

  /**
   * Whether a trial ran on this machine before; with expiredOnly, only one that has ended counts.
   */
  public boolean isTrialFootstepDetected(boolean expiredOnly) {
    Calendar end = Licensing.getDetectedTrialEndDate();
    return end != null && (!expiredOnly || end.before(Calendar.getInstance()));
  }

  /**
   * The text to show the user for a refused operation.
   */
  public String extractMessage(ActivationException e) {
    String message = e.getMessage();
    return message != null && !message.trim().isEmpty() ? message : "Activation failed (fault code " + e.getFaultCode() + ").";
  }

  /** Whether licence requests go through the IDE's network proxy settings. */
  public void setUsingNetworkProxy(boolean usingNetworkProxy) {
    this.usingNetworkProxy = usingNetworkProxy;
  }

  public boolean isUsingNetworkProxy() {
    return usingNetworkProxy;
  }

  public Either<String, SDKLicenseInfo> registerTrial(final TrialRegistrationFormData data) {
    return attempt(() -> Licensing.registerTrial(data.getFirstName(), data.getLastName(), data.getEmail(), data.getPhone(),
        data.getCompany(), data.getInstallationGuid()));
  }

  public Either<String, SDKLicenseInfo> activateLicenseFile(final File licenseFile) {
    return attempt(() -> Licensing.activateFile(licenseFile));
  }

  public Either<String, SDKLicenseInfo> activateLicenseToken(String token) {
    return activateLicenseToken(token, null);
  }

  /**
   * A token is either an activation code or the http(s) address of a license server, which then
   * gives a seat for the e-mail address.
   */
  public Either<String, SDKLicenseInfo> activateLicenseToken(String token, final String email) {
    final String t = token == null ? "" : token.trim();
    if (t.startsWith("http://") || t.startsWith("https://")) {
      return attempt(() -> Licensing.activateServer(t, email));
    }
    return attempt(() -> Licensing.activateCode(t));
  }

  /** Gives back an offline seat and works with the license server again. */
  public void goOnline() throws ActivationException {
    seen(statusOf(Licensing.goOnline(), null));
  }

  /** Takes a seat of the license server for the given number of days. */
  public void goOffline(int days) throws ActivationException {
    seen(statusOf(Licensing.goOffline(days), null));
  }

  /** Renews this machine's seat with the license server. */
  public void reserveSeat() throws ActivationException {
    seen(statusOf(Licensing.reserveSeat(), null));
  }

  /**
   * Headers sent with every remoting request: the IDE and, when there is a licence, its id and type.
   */
  public Map<String, String> getAdditionalHeadersForRemotingRequest(SDKLicenseInfo license, String ideName) {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    headers.put("x-rebel-ide", ideName);
    if (license != null && license.getGuid() != null) {
      headers.put("x-rebel-license-guid", license.getGuid());
      headers.put("x-rebel-license-type", String.valueOf(license.getTypeAsString()));
    }
    return headers;
  }

  private interface Attempt {
    SDKLicenseInfo run() throws ActivationException;
  }

  private Either<String, SDKLicenseInfo> attempt(Attempt activation) {
    try {
      SDKLicenseInfo license = activation.run();
      seen(statusOf(license, null));
      return Either.right(license);
    } catch (ActivationException e) {
      String message = extractMessage(e);
      log.info("Activation refused (fault code {}): {}", e.getFaultCode(), message);
      seen(statusOf(Licensing.getLicenseInfo(), message));
      return Either.left(message);
    }
  }

  private static LicensingStatus statusOf(SDKLicenseInfo license, String error) {
    if (error == null && license == null) {
      error = NO_LICENSE;
    } else if (error == null && !license.isValid()) {
      error = "The license is not valid.";
    }
    return new LicensingStatus(license, error);
  }

  private static LicensingStatus seen(LicensingStatus status) {
    Watcher.statusSeen(status);
    return status;
  }
}

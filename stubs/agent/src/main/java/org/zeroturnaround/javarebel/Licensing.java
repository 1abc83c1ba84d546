/*
 * Stand-in for the runtime agent's licence check (the agent jar is not in the tree and no registry
 * serves it). It ALWAYS REFUSES: it reports no licence, and every activation (trial registration,
 * activation code, licence file, licence server, going online or offline, seat reservation) ends
 * with an ActivationException. It makes no key, never creates an SDKLicenseInfo, and nothing can
 * make it answer licensed. It opens no connection.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.util.Calendar;

public final class Licensing {

  /** Fault code of every refusal. */
  private static final int REFUSED = 1;
  private static final String NO_LICENSES = ": this stand-in issues no licenses.";

  private Licensing() {
  }

  /**
   * The licence in force, or null when there is none. There never is one.
   */
  public static SDKLicenseInfo getLicenseInfo() {
    return null;
  }

  /**
   * The end of a trial that ran on this machine before, or null. This stand-in never issued one.
   */
  public static Calendar getDetectedTrialEndDate() {
    return null;
  }

  public static SDKLicenseInfo registerTrial(String firstName, String lastName, String email, String phone,
      String company, String installationGuid) throws ActivationException {
    throw new ActivationException("Trial registration for " + email + " was not accepted" + NO_LICENSES, REFUSED);
  }

  public static SDKLicenseInfo activateCode(String activationCode) throws ActivationException {
    throw new ActivationException("The activation code was not accepted" + NO_LICENSES, REFUSED);
  }

  public static SDKLicenseInfo activateFile(File licenseFile) throws ActivationException {
    if (licenseFile == null || !licenseFile.isFile()) {
      throw new ActivationException("License file not found: " + licenseFile, REFUSED);
    }
    throw new ActivationException("License file " + licenseFile.getName() + " was not accepted" + NO_LICENSES, REFUSED);
  }

  public static SDKLicenseInfo activateServer(String serverUrl, String email) throws ActivationException {
    String scheme = null;
    try {
      scheme = new URI(serverUrl.trim()).getScheme();
    } catch (Exception e) {
      // not an address
    }
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
      throw new ActivationException("Not a license server address: " + serverUrl, REFUSED);
    }
    throw new ActivationException("The license server " + serverUrl.trim() + " gave no seat" + NO_LICENSES, REFUSED);
  }

  public static SDKLicenseInfo goOnline() throws ActivationException {
    throw new ActivationException("Cannot work online: there is no license server license", REFUSED);
  }

  public static SDKLicenseInfo goOffline(int days) throws ActivationException {
    throw new ActivationException("Cannot take an offline seat for " + days + " days: there is no license server license", REFUSED);
  }

  public static SDKLicenseInfo reserveSeat() throws ActivationException {
    throw new ActivationException("Cannot reserve a seat: there is no license server license", REFUSED);
  }

  /**
   * A licence as the agent reports it. Only the agent makes these, and this stand-in makes none.
   */
  public static final class SDKLicenseInfo {

    private final boolean valid;
    private final boolean trial;
    private final String guid;
    private final String licenseeName;
    private final String additionalInfo;
    private final Calendar validUntil;
    private final File licenseFile;
    private final URI licenseLocation;
    private final int licenseSource;
    private final boolean offlineLease;
    private final String sourceAsString;
    private final String typeAsString;

    private SDKLicenseInfo(boolean valid, boolean trial, String guid, String licenseeName, String additionalInfo,
        Calendar validUntil, File licenseFile, URI licenseLocation, int licenseSource, boolean offlineLease,
        String sourceAsString, String typeAsString) {
      this.valid = valid;
      this.trial = trial;
      this.guid = guid;
      this.licenseeName = licenseeName;
      this.additionalInfo = additionalInfo;
      this.validUntil = validUntil;
      this.licenseFile = licenseFile;
      this.licenseLocation = licenseLocation;
      this.licenseSource = licenseSource;
      this.offlineLease = offlineLease;
      this.sourceAsString = sourceAsString;
      this.typeAsString = typeAsString;
    }

    public boolean isValid() {
      return valid;
    }

    public boolean isTrial() {
      return trial;
    }

    public String getGuid() {
      return guid;
    }

    public String getLicenseeName() {
      return licenseeName;
    }

    public String getAdditionalInfo() {
      return additionalInfo;
    }

    public Calendar getValidUntil() {
      return validUntil;
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public URI getLicenseLocation() {
      return licenseLocation;
    }

    /** 1 = online account, 3 = license server. */
    public int getLicenseSource() {
      return licenseSource;
    }

    public boolean isOfflineLease() {
      return offlineLease;
    }

    public String getSourceAsString() {
      return sourceAsString;
    }

    public String getTypeAsString() {
      return typeAsString;
    }
  }

  /**
   * A refused licence operation.
   */
  public static class ActivationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int faultCode;

    public ActivationException(String message, int faultCode) {
      super(message);
      this.faultCode = faultCode;
    }

    public int getFaultCode() {
      return faultCode;
    }
  }
}

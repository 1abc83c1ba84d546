package org.zeroturnaround.jrebel.client.licensing;

import java.util.Objects;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;

/**
 * The licence as last reported: the licence info (null when there is none) and an error or reason
 * text (null when all is well). A status made from an ActivationStatus is loading while the
 * activation is pending.
 */
public class LicensingStatus {

  public final Licensing.SDKLicenseInfo license;
  public final String error;
  private final ActivationStatus activationStatus;

  public LicensingStatus(Licensing.SDKLicenseInfo license, String error) {
    this.license = license;
    this.error = error;
    this.activationStatus = null;
  }

  public LicensingStatus(ActivationStatus activationStatus) {
    this.license = null;
    this.error = activationStatus.getMessage();
    this.activationStatus = activationStatus;
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  public boolean hasLicense() {
    return license != null;
  }

  /** Whether the licence comes from an online account (source 1) or a license server (source 3). */
  public boolean hasServerLicense() {
    return license != null && (license.getLicenseSource() == 1 || license.getLicenseSource() == 3);
  }

  public boolean hasError() {
    return error != null;
  }

  public boolean isLoading() {
    return activationStatus != null && activationStatus.isPending();
  }

  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    return isValid() && !hasError() ? Either.<String, Licensing.SDKLicenseInfo>right(license)
        : Either.<String, Licensing.SDKLicenseInfo>left(error != null ? error : "The license is not valid.");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus)) {
      return false;
    }
    LicensingStatus other = (LicensingStatus) o;
    return Objects.equals(error, other.error) && isLoading() == other.isLoading() && sameLicense(license, other.license);
  }

  private static boolean sameLicense(Licensing.SDKLicenseInfo a, Licensing.SDKLicenseInfo b) {
    if (a == null || b == null) {
      return a == b;
    }
    return a.isValid() == b.isValid() && Objects.equals(a.getGuid(), b.getGuid())
        && Objects.equals(a.getTypeAsString(), b.getTypeAsString()) && Objects.equals(a.getValidUntil(), b.getValidUntil())
        && a.getLicenseSource() == b.getLicenseSource() && a.isOfflineLease() == b.isOfflineLease();
  }

  @Override
  public int hashCode() {
    return Objects.hash(error, isValid());
  }

  @Override
  public String toString() {
    return "LicensingStatus[valid=" + isValid() + ", license=" + (license == null ? null : license.getTypeAsString())
        + ", loading=" + isLoading() + ", error=" + error + "]";
  }
}

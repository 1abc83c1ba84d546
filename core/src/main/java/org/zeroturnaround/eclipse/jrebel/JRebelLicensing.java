/*
 * Joins the client library's licence check with a configuration, so each activation answers with
 * the error text to show, or null on success; only an accepted licence file is written back into
 * the configuration.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Licence checks that answer with the error to show, or null when the licence was accepted.
 */
public class JRebelLicensing {

  private final org.zeroturnaround.jrebel.client.licensing.JRebelLicensing licensing;
  private final JRebelConfiguration configuration;

  public JRebelLicensing(org.zeroturnaround.jrebel.client.licensing.JRebelLicensing licensing,
      JRebelConfiguration configuration) {
    this.licensing = licensing;
    this.configuration = configuration;
  }

  /** On success the file becomes the configured licence file. */
  public String validateLicenseFile(File licenseFile) {
    String error = errorOf(licensing.activateLicenseFile(licenseFile));
    if (error == null) {
      // Saving only after an accepted activation keeps a rejected file out of the configuration.
      configuration.licenseFile().setValue(licenseFile);
    }
    return error;
  }

  public String validateLicenseServer2(String licenseServerUrl) {
    // The server URL goes through the same token activation as a plain token does.
    return errorOf(licensing.activateLicenseToken(licenseServerUrl));
  }

  public String validateLicenseToken(String token) {
    return errorOf(licensing.activateLicenseToken(token));
  }

  private static String errorOf(Either<String, Licensing.SDKLicenseInfo> result) {
    return result.isLeft() ? result.getLeft() : null;
  }
}

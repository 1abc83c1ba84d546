package org.zeroturnaround.eclipse.jrebel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicenseServerSeatReserver;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The licence as the Configuration Centre asks for it.
 */
public class LicenseInfoHelper {

  /**
   * Right with the days the licence is still valid (Integer.MAX_VALUE when it does not end), or
   * Left with the reason there is no valid licence.
   */
  public static Either<String, Integer> checkLicense() {
    LicensingStatus status = JRebel.getEmbeddedLicensing().getLicensingStatus();
    if (!status.isValid()) {
      return Either.left(status.error != null ? status.error : "The license is not valid.");
    }
    Calendar until = status.license.getValidUntil();
    if (until == null) {
      return Either.right(Integer.MAX_VALUE);
    }
    long days = TimeUnit.MILLISECONDS.toDays(until.getTimeInMillis() - System.currentTimeMillis());
    return Either.right((int) Math.max(0, days));
  }

  /**
   * The status an activation dialog shows for an activation result (null: nothing was sent). After
   * a successful activation the seat reservation restarts and the activation event is fired from
   * source, which brings up the "activated" popup. Callable from any thread.
   */
  public static LicensingStatus handleActivationResult(Either<String, Licensing.SDKLicenseInfo> result, Object source) {
    if (result == null) {
      return new LicensingStatus(null, "Choose how to activate.");
    }
    if (result.isLeft()) {
      return new LicensingStatus(null, result.getLeft());
    }
    LicenseServerSeatReserver.start(JRebel.getLicensing());
    RebelPlugin.getJRebelService().fireActivationChangedEvent(source, true, true);
    return new LicensingStatus(result.getRight(), null);
  }

  /**
   * The agent jar and the licence it runs with, as text lines.
   */
  public static String getLicenseInfoWithoutStats(JRebel jrebel) throws IOException {
    if (jrebel == null || jrebel.getJarFile() == null || !jrebel.getJarFile().isFile()) {
      throw new FileNotFoundException("No agent jar: " + (jrebel == null ? null : jrebel.getJarFile()));
    }
    StringBuilder text = new StringBuilder("Agent: ").append(jrebel.getJarPath()).append('\n');
    LicensingStatus status = JRebel.getEmbeddedLicensing().getLicensingStatus();
    Licensing.SDKLicenseInfo license = status.license;
    if (license != null) {
      text.append("License: ").append(license.getTypeAsString()).append(status.isValid() ? "" : " (not valid)").append('\n');
      if (license.getLicenseeName() != null) {
        text.append("Licensed to: ").append(license.getLicenseeName()).append('\n');
      }
      if (license.getValidUntil() != null) {
        text.append(String.format("Valid until: %1$tF%n", license.getValidUntil()));
      }
    }
    if (status.hasError()) {
      text.append(status.error).append('\n');
    }
    return text.toString();
  }

  /** The agent's statistics, as its command line prints them. */
  public static String getStats(JRebel jrebel) throws IOException {
    return CoreCLICalls.getStats(jrebel);
  }

  /**
   * Writes the licence text to jrebel.lic in the user's agent folder, after asking before it
   * replaces an existing file. Returns the file's path, or null when the user kept the old one.
   */
  public static String saveLicenseToUserHome(Shell shell, String licenseText) throws IOException {
    File file = new File(JRebel.getUserHomeDir(), "jrebel.lic");
    if (file.exists() && !MessageDialog.openQuestion(shell, "Replace license file",
        "The license file " + file + " exists. Replace it?")) {
      return null;
    }
    Files.createDirectories(file.getParentFile().toPath());
    Files.write(file.toPath(), licenseText.getBytes(StandardCharsets.UTF_8));
    return file.getAbsolutePath();
  }
}

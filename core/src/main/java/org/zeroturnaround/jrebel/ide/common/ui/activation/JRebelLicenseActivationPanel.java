package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/**
 * The "I already have a license" form: its modes and its data.
 */
public final class JRebelLicenseActivationPanel {

  public enum Mode {
    ACTIVATION_CODE, LICENSE_FILE, LICENSE_SERVER
  }

  private JRebelLicenseActivationPanel() {
  }

  /**
   * What the form holds; the mode tells which of the values apply.
   */
  public static class Data {

    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;
    private final boolean useIdeProxy;

    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email,
        boolean useIdeProxy) {
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
      this.useIdeProxy = useIdeProxy;
    }

    /**
     * The form's starting values: the license server the current licence comes from, else the
     * licence file found on this machine, else an empty activation code.
     */
    public static Data initial(boolean useIdeProxy) {
      LicensingStatus last = Watcher.getLastLicensingStatus();
      if (LicenseUtils.isPreferredLicenseServer(last) && last.license.getLicenseLocation() != null) {
        return new Data(Mode.LICENSE_SERVER, "", null, last.license.getLicenseLocation().toString(), "", useIdeProxy);
      }
      File file = LicenseUtils.findDefaultLicenseFile();
      return new Data(file != null ? Mode.LICENSE_FILE : Mode.ACTIVATION_CODE, "", file, "", "", useIdeProxy);
    }

    public Mode getMode() {
      return mode;
    }

    public String getActivationCodeText() {
      return activationCodeText;
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public String getLicenseServerAddress() {
      return licenseServerAddress;
    }

    public String getEmail() {
      return email;
    }

    public boolean isUseIdeProxy() {
      return useIdeProxy;
    }
  }
}

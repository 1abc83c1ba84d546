package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/**
 * Remembers the status an activation dialog opened with, to tell what the user's activation
 * changed.
 */
public class LicenseChangeTracker {

  private final LicensingStatus initialStatus;
  private boolean trialActivated;

  public LicenseChangeTracker(LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }

  public void compareToInitialLicenseStatus(LicensingStatus status) {
    if (LicenseUtils.isValidTrial(status) && !LicenseUtils.isValidTrial(initialStatus)) {
      trialActivated = true;
    }
  }

  /** Whether a trial became valid since the dialog opened. */
  public boolean isTrialActivated() {
    return trialActivated;
  }
}

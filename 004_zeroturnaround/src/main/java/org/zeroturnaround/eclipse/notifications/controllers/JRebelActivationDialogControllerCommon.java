/*
 * Base of the activation dialog controllers. Subclasses supply the licensing engine through
 * getLicensing2 and react to each panel button, while this class holds the shared steps. The
 * activateFor methods each forward to one engine call and return an Either of error text or
 * license info. handleActivationResult turns such a result into a status for the dialog.
 * runInBackground and runInUI move work into a job or onto the UI thread.
 */
package org.zeroturnaround.eclipse.notifications.controllers;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.notifications.JRebelActivatedNotification;
import org.zeroturnaround.eclipse.config.ui.newactivation.IPanel;
import org.zeroturnaround.eclipse.config.ui.newactivation.PanelConfirmation;
import org.zeroturnaround.eclipse.config.ui.newactivation.PanelLicenseActivation;
import org.zeroturnaround.eclipse.config.ui.newactivation.PanelOfflineActivation;
import org.zeroturnaround.eclipse.config.ui.newactivation.PanelOnlineActivation;
import org.zeroturnaround.eclipse.config.ui.newactivation.PanelTrialExpired;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;

/**
 * What every activation dialog controller does: send the activations to the licence check and
 * show their outcome; the dialog-specific reactions are left to the subclass.
 */
public abstract class JRebelActivationDialogControllerCommon {

  /**
   * Preference key for the use-proxy choice, read by getLicensing and getInitialData; an unset key
   * reads as false.
   */
  static final String PREF_USE_PROXY = "jrebelActivateUseProxy";

  public abstract void onButtonOpenConfigCenter(PanelConfirmation panel);

  public abstract void onButtonStartTrial_async(PanelOnlineActivation panel, TrialRegistrationFormData formData);

  public abstract void onLicenseTextChanged(JRebelTrialOfflineActivationPanel panel, String text);

  public abstract void onButtonActivate(PanelOfflineActivation panel, String text);

  public abstract void onButtonCancel(PanelLicenseActivation panel);

  public abstract void onButtonActivate_async(PanelLicenseActivation panel, JRebelLicenseActivationPanel.Data data);

  public abstract Licensing.SDKLicenseInfo getLicenseInfo() throws Exception;

  public abstract void onButtonEnterALicense(PanelTrialExpired panel);

  protected abstract void handleLicensingStatus(LicensingStatus licensingStatus);

  public abstract JRebelLicensing getLicensing2();

  public abstract void onDialogClosed();

  /** The licensing to activate with, set to use the IDE proxy when the user chose so. */
  public JRebelLicensing getLicensing() {
    // getLicensing2 returns the engine as it is; this wrapper sets the proxy flag from the
    // preference on every call, so a changed choice applies to the next activation.
    JRebelLicensing licensing = getLicensing2();
    licensing.setUsingNetworkProxy(RebelPlugin.getDefault().getPreferenceStore().getBoolean(PREF_USE_PROXY));
    return licensing;
  }

  /** A trial can be registered unless this machine had one. */
  public boolean isTrialRegistrationAvailable() {
    // Asks the engine from getLicensing2 directly, without applying the proxy setting.
    return !getLicensing2().isTrialFootstepDetected(false);
  }

  public JRebelLicenseActivationPanel.Data getInitialData() {
    // The form starts with the proxy choice as last saved in the preference store.
    return JRebelLicenseActivationPanel.Data.initial(RebelPlugin.getDefault().getPreferenceStore().getBoolean(PREF_USE_PROXY));
  }

  /**
   * These forwarding methods are public and not final, so a subclass can override any single
   * activation route.
   */
  public Either<String, Licensing.SDKLicenseInfo> activateForFormData(JRebelLicensing engine, TrialRegistrationFormData formData) {
    return engine.registerTrial(formData);
  }

  public Either<String, Licensing.SDKLicenseInfo> activateForPasted(JRebelLicensing engine, String text)
      throws Licensing.ActivationException {
    return engine.activateLicenseToken(text);
  }

  public Either<String, Licensing.SDKLicenseInfo> activateForFile(JRebelLicensing engine, File licenseFile)
      throws Licensing.ActivationException {
    return engine.activateLicenseFile(licenseFile);
  }

  /**
   * The license server URL and email go to the two-argument token activation.
   */
  public Either<String, Licensing.SDKLicenseInfo> activateForLicenseServer(JRebelLicensing engine, String url, String email)
      throws Licensing.ActivationException {
    return engine.activateLicenseToken(url, email);
  }

  /**
   * Shows the outcome in the dialog; a success fires the activation event (the "activated" popup).
   * Touches no widget itself, so it may run on any thread.
   */
  public void handleActivationResult(Either<String, Licensing.SDKLicenseInfo> result, IPanel panel, IActivationDialogNew dialog) {
    // LicenseInfoHelper converts the Either into a status, and it also receives this controller.
    LicensingStatus status = LicenseInfoHelper.handleActivationResult(result, this);
    if (status.hasError()) {
      // A failed result closes any "activated" notification still open, so that popup does not sit
      // beside the error.
      NotificationManager.closeIfOpen(JRebelActivatedNotification.class);
    }
    // Called for success and error alike.
    dialog.setLicensingStatus(status);
  }

  public void runInUI(Runnable runnable) {
    // asyncExec returns at once; the runnable runs later on the UI thread of the default display.
    Display.getDefault().asyncExec(runnable);
  }

  public void runInBackground(Runnable runnable) {
    // Not a user job, named and labelled "Activating".
    runInBackground(runnable, false, "Activating", "Activating");
  }

  /** Runs the runnable in a job; a user job shows its progress to the user. */
  public void runInBackground(final Runnable runnable, boolean userJob, String jobName, final String taskName) {
    Job job = new Job(jobName) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        // UNKNOWN total work gives an indeterminate progress indicator.
        monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
        try {
          runnable.run();
        } finally {
          // done is called even when the runnable throws; the exception then propagates out of run
          // instead of returning OK.
          monitor.done();
        }
        return Status.OK_STATUS;
      }
    };
    job.setUser(userJob);
    // schedule queues the job, and this method does not wait for the runnable to finish.
    job.schedule();
  }
}

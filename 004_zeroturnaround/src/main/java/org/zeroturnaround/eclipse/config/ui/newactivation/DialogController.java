/*
 * Drives the activation dialog. Each activation callback shows an in-progress message on its
 * panel, runs the chosen activation on a background job, and passes the Either result (error text
 * or license info) to handleActivationResult together with the panel and the dialog. setDialog
 * must be called before any callback that closes, switches or updates the dialog, since they all
 * go through that field. handleLicensingStatus registers this controller with the shared
 * ActivationStatusPoller, whose updates come back through onLicenseStatusUpdate into
 * handleLicensingStatus again, until onDialogClosed removes the registration.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.ActivationStatusPoller;
import org.zeroturnaround.eclipse.notifications.controllers.IActivationDialogNew;
import org.zeroturnaround.eclipse.notifications.controllers.JRebelActivationDialogControllerCommon;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOfflineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class DialogController
    extends
    JRebelActivationDialogControllerCommon
    implements
    LicensingGetter,
    ActivationStatusPoller.Listener
{

    private static final Log log = Log.getInstance(DialogController.class);

    /**
     * Supplied by the creator and run on the shell's display when the user asks for the config
     * center.
     */
    private final Runnable openjcc;

    final Shell swtShell;

    /**
     * Stays null until setDialog is called, and the callbacks below dereference it without a
     * check.
     */
    private IActivationDialogNew dialog;

    public DialogController(Shell swtShell, Runnable openjcc) {
        this.swtShell = swtShell;
        this.openjcc = openjcc;
    }

    public void setDialog(IActivationDialogNew dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onButtonOpenConfigCenter(PanelConfirmation panel) {
        // asyncExec queues the runnable on the UI thread instead of running it here, so the dialog
        // close below is not held up by it.
        getShell().getDisplay().asyncExec(openjcc);
        dialog.close();
    }

    @Override
    public void onButtonStartTrial_async(final PanelOnlineActivation panel, final TrialRegistrationFormData formData) {
        log.trace("DialogController.onButtonStartTrial_async() " + formData.toString());
        panel.showMessage(new ActivationPanelMessage("JRebel activation in process",
            ActivationPanelMessage.Type.IN_PROGRESS));
        // Runs off the UI thread. The result is copied into a final local so the nested UI
        // runnable can capture it, because activationInfo is assigned twice and so is not
        // effectively final.
        final Runnable r = new Runnable() {

            @SuppressWarnings("unused")
            public void run() {
                Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
                JRebelLicensing engine = getLicensing();
                try {
                    activationInfo = activateForFormData(engine, formData);
                    final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
                    runInUI(new Runnable() {

                        @Override
                        public void run() {
                            handleActivationResult(activationInfoTmp, panel, dialog);
                        }
                    });
                } catch (Exception e) {}

            }
        };
        runInBackground(r, false, "Activating JRebel", "Running trial activation");
    }

    /**
     * The source panel is not consulted; only the link given by the caller is opened in the
     * external browser.
     */
    public void onUserOpensLicenseAgreement(JRebelTrialOnlineActivationPanel source, String defaultLink) {
        BrowserUtil.openUrlInExternalBrowser(defaultLink);
    }

    /**
     * Pasted text is not checked while typing; it is read only when onButtonActivate receives it.
     */
    @Override
    public void onLicenseTextChanged(JRebelTrialOfflineActivationPanel panel, String text) {
    }

    /**
     * Same flow as the trial start, except that the activation uses the pasted text through
     * activateForPasted.
     */
    @Override
    public void onButtonActivate(final PanelOfflineActivation panel, final String text) {
        panel.showMessage(new ActivationPanelMessage("JRebel activation in process",
            ActivationPanelMessage.Type.IN_PROGRESS));
        final Runnable r = new Runnable() {

            @SuppressWarnings("unused")
            public void run() {
                Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
                JRebelLicensing engine = getLicensing();
                try {
                    activationInfo = activateForPasted(engine, text);
                    final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
                    runInUI(new Runnable() {

                        @Override
                        public void run() {
                            handleActivationResult(activationInfoTmp, panel, dialog);
                        }
                    });
                } catch (Exception e) {}

            }
        };
        runInBackground(r, false, "Activating JRebel", "Running trial activation");


    }

    @Override
    public void onButtonCancel(PanelLicenseActivation panel) {
        dialog.close();
    }

    @Override
    public void onButtonActivate_async(final PanelLicenseActivation panel, final JRebelLicenseActivationPanel.Data data) {
        log.trace(" ********* data mode " + data.getMode());
        panel.showMessage(new ActivationPanelMessage("JRebel activation in process",
            ActivationPanelMessage.Type.IN_PROGRESS));
        final Runnable r = new Runnable() {

            @SuppressWarnings("unused")
            public void run() {
                Either<String, Licensing.SDKLicenseInfo> activationInfo = null;
                JRebelLicensing engine = getLicensing();
                try {
                    // Picks the activation route from the mode the panel reports: pasted code,
                    // license file, or license server address plus email.
                    switch (data.getMode()) {
                        case ACTIVATION_CODE:
                            activationInfo = activateForPasted(engine, data.getActivationCodeText());
                            break;
                        case LICENSE_FILE:
                            activationInfo = activateForFile(engine, data.getLicenseFile());
                            break;
                        case LICENSE_SERVER:
                            activationInfo = activateForLicenseServer(engine, data.getLicenseServerAddress(), data.getEmail());
                            break;
                        // An unlisted mode leaves activationInfo null, and that null is still
                        // passed on to handleActivationResult.
                        default:
                            break;
                    }

                    final Either<String, Licensing.SDKLicenseInfo> activationInfoTmp = activationInfo;
                    runInBackground(new Runnable() {

                        @Override
                        public void run() {
                            handleActivationResult(activationInfoTmp, panel, dialog);
                        }
                    });
                } catch (Licensing.ActivationException e) {
                    // One user-facing message is extracted and used for both the poller status and
                    // the dialog's error status.
                    final String extractedErrorMessage = engine.extractMessage(e);
                    // Only fault code 12 also goes through handleLicensingStatus, which registers
                    // with the poller; any other code just shows the error in the dialog.
                    if (e.getFaultCode() == 12) {
                        handleLicensingStatus(new LicensingStatus(new ActivationStatus(e.getFaultCode(), extractedErrorMessage)));
                    }
                    runInUI(new Runnable() {

                        @Override
                        public void run() {
                            // Builds a status whose first argument is null and which carries only
                            // the extracted message.
                            dialog.setLicensingStatus(new LicensingStatus(null, extractedErrorMessage));
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        // Uses the one-argument runInBackground, unlike the two activations above, which pass a
        // flag and two descriptions.
        runInBackground(r);
    }

    @Override
    public Licensing.SDKLicenseInfo getLicenseInfo() throws Exception {
        // Reads the license from the status Watcher recorded last, not from any result held by
        // this controller.
        return Watcher.getLastLicensingStatus().license;
    }

    @Override
    public void onButtonEnterALicense(PanelTrialExpired panelTrialExpired) {
        dialog.switchToTab(1);
    }

    public void onButtonExtendTrial(IPanel panelTrialExpired, LicensingStatus licensingStatus) {
        // The extend-trial link is built from the licensing status passed in by the panel.
        openLink(WebLink.getJrebelExtendTrialLink(licensingStatus));
    }

    private void openLink(String url) {
        BrowserUtil.openUrlInExternalBrowser(url);
    }

    private Shell getShell() {
        return swtShell;
    }

    @Override
    protected void handleLicensingStatus(LicensingStatus licensingStatus) {
        log.info("licensingStatus: {} {}", licensingStatus.hasError(), licensingStatus.error);

        // getInstance receives this controller as its LicensingGetter; every call registers it
        // again with the status it was given.
        ActivationStatusPoller.getInstance(this).addListener(this, licensingStatus);

        final LicensingStatus finalStatus = licensingStatus;
        runInBackground(new Runnable() {

            @Override
            public void run() {
                // Reads the dialog field when the job runs, so the dialog must still be set by
                // then.
                dialog.setLicensingStatus(finalStatus);
            }
        });
    }

    @Override
    public JRebelLicensing getLicensing2() {
        // Returns the embedded licensing engine.
        return JRebel.getEmbeddedLicensing();
    }

    /**
     * ActivationStatusPoller.Listener callback
     */
    public void onLicenseStatusUpdate(LicensingStatus status) {
        // Poller updates feed straight back into handleLicensingStatus, which pushes the status to
        // the dialog and registers with the poller again.
        handleLicensingStatus(status);
    }

    @Override
    public void onDialogClosed() {
        // Removes this controller from the poller so no further status updates reach the closed
        // dialog.
        ActivationStatusPoller.getInstance(this).removeListener(this);
    }

}

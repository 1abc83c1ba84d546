/*
 * Publishes a license-validity flag to the Eclipse workbench as a source variable keyed by
 * STATE_ID, so workbench expressions can react to it. The flag is computed from a LicensingStatus
 * when the provider is constructed and again on every setStatus call. Only setStatus notifies
 * listeners of the new value. updateStatus re-reads the latest status from Watcher, and
 * getInstance finds the registered provider through the active window's source provider service.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.extensions.sourceproviders;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps track of current activate/deactivation status.
 */
public class ActivationState extends AbstractSourceProvider {

  private static final Log log = Log.getInstance(ActivationState.class);
  
  public static final String STATE_ID = "org.zeroturnaround.eclipse.jrebel.remoting.license";
  
  /**
   * True only when the last status applied was non-null and reported itself valid.
   */
  private boolean enabled;
  
  public ActivationState() {
    // Seeds the flag from the last known status without firing a source change.
    updateLicenseStatus(Watcher.getLastLicensingStatus());
  }
  
  @Override
  public void dispose() {
  }

  public Map<String, Boolean> getCurrentState() {
    // A fresh map is built on each call, holding the single STATE_ID entry.
    Map<String, Boolean> map = new HashMap<String, Boolean>();
    map.put(STATE_ID, enabled);
    return map;
  }

  public String[] getProvidedSourceNames() {
    return new String[] {STATE_ID};
  }

  public void setStatus(LicensingStatus status) {
    updateLicenseStatus(status);
    log.trace("Setting ActivationState ({}) status to {}", this, enabled);
    // Listeners are notified after the flag is recomputed, so they see the new value.
    this.fireSourceChanged(ISources.WORKBENCH, STATE_ID, enabled);
  }
  
  public void updateStatus() {
    setStatus(Watcher.getLastLicensingStatus());
  }

  /**
   * Returns currently active ActivationState
   */
  public static ActivationState getInstance() {
    // Needs an active workbench window; the cast below assumes the provider registered under
    // STATE_ID is an ActivationState.
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

    ISourceProviderService sourceProviderService = (ISourceProviderService)window.getService(ISourceProviderService.class);

    ActivationState commandStateService = (ActivationState)sourceProviderService.getSourceProvider(STATE_ID);

    return commandStateService;
  }

  private void updateLicenseStatus(LicensingStatus status) {
    enabled = isValidLicense(status);
    log.info("updateLicenseStatus() - status=" + status + " valid=" + enabled);
  }
  
  private static boolean isValidLicense(LicensingStatus status) {
    // A missing status counts as invalid rather than raising an error.
    return status == null ? false : status.isValid();
  }

}

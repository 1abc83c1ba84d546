/*
 * Gives every debugger preference a default of true, so a fresh workspace starts in the new
 * integration mode with stepping into Rebel code prevented.
 */
package org.zeroturnaround.eclipse.debug.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.debug.RebelDebugPlugin;

public class PreferenceInitializer extends AbstractPreferenceInitializer {
  
  public PreferenceInitializer() {
  }

  public void initializeDefaultPreferences() {
    // Relies on the activator's shared instance being set; start sets it before it first reads the
    // store.
    IPreferenceStore store = RebelDebugPlugin.getDefault().getPreferenceStore();

    store.setDefault(PreferenceConstants.ENABLE_EXPRESSION_EVAL, true);
    store.setDefault(PreferenceConstants.ENABLE_STEP_HANDLING, true);
    store.setDefault(PreferenceConstants.ENABLE_HOTSWAP, true);
    store.setDefault(PreferenceConstants.USE_NEW_DEBUGGER_INTEGRATION, true);
    store.setDefault(PreferenceConstants.PREVENT_STEPPING_TO_REBEL_CODE, true);
  }

}

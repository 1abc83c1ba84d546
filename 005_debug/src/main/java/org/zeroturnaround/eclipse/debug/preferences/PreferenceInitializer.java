/*
 * Sets the plugin's default preferences: expression evaluation, step handling, hotswap, the new
 * debugger integration and stepping prevention are on, and debugger logging is off.
 */
package org.zeroturnaround.eclipse.debug.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.debug.RebelDebugPlugin;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

  public void initializeDefaultPreferences() {

    // RebelDebugPlugin.getDefault must be non-null, so the plugin must already be started.
    IPreferenceStore page = RebelDebugPlugin.getDefault().getPreferenceStore();
    page.setDefault("expressionEvaluationEnabled", true);
    page.setDefault("stepHandlingEnabled", true);
    page.setDefault("hotswapEnabled", true);
    
    page.setDefault("useNewDebuggerIntegration", true);
    page.setDefault("enableDebuggerLogging", false);
    page.setDefault(PreferenceConstants.PREVENT_STEPPING_TO_REBEL_CODE, true);
  }
}

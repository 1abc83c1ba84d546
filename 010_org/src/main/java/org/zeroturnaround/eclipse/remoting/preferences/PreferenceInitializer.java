/*
 * Registers default values for the remoting console preferences in the plugin's preference store,
 * so reads of an unset key return these values.
 */
package org.zeroturnaround.eclipse.remoting.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.remoting.RemotingPlugin;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = RemotingPlugin.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.ENABLE_CONSOLE_DEBUG, false);
		store.setDefault(PreferenceConstants.ENABLE_CONSOLE_TIMESTAMPS, false);
		store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_OUTPUT, false);
		// The error case is the only default left on: the console is shown on error output but not
		// on ordinary output.
		store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_ERROR, true);
	}

}

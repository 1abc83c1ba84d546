/*
 * Registers default values in the plugin's preference store, which apply until the user stores a
 * value of their own.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

 /**
  * Performs initialisation.
  */
  public void initializeDefaultPreferences() {
    // By default the console debug and show options are off, while the sync-succeeded notification
    // and global sync-on-build are on.
    IPreferenceStore store = RemotingPlugin.getDefault().getPreferenceStore();
    store.setDefault(PreferenceConstants.ENABLE_CONSOLE_DEBUG, false);
    store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_OUTPUT, false);
    store.setDefault(PreferenceConstants.CONSOLE_SHOW_ON_ERROR, false);
    store.setDefault(PreferenceConstants.SHOW_SYNC_SUCCEEDED_NOTIFICATON, true);
    store.setDefault(PreferenceConstants.SYNC_ON_BUILD_GLOBAL, true);
  }
  
}

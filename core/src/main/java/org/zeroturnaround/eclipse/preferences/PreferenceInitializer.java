/*
 * Sets the default values of the core plug-in's preferences in its preference store; a value
 * stored in the store is used instead of its default.
 */
package org.zeroturnaround.eclipse.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Defaults of the core plug-in's preferences.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

  @Override
  public void initializeDefaultPreferences() {
    IPreferenceStore store = RebelPlugin.getDefault().getPreferenceStore();
    store.setDefault("jrebelEmbedded", true);
    store.setDefault("jrebelBeta6", false);
    store.setDefault("jrebelJarPath", "");
    store.setDefault("jrebelAutoNature", true);
    // Same key as NotificationManager.PREF_NOTIFICATIONS_ENABLED: popups are shown unless the user
    // turns this off.
    store.setDefault("jrebelNotificationsEnabled", true);
    store.setDefault("jrebelPreLaunchCheck", true);
    store.setDefault("jrebelNoProjectsOrServersCheck", true);
    store.setDefault("jrebelActivateUseProxy", true);
    store.setDefault("jrebelRunViaIdeRadio", 0);
  }

}

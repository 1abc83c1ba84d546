/*
 * Collects JRebel settings from three preference stores as typed option objects: the main plug-in
 * store, the debugger store and the remoting store. Every option is also listed in one array, so
 * that resetting and disposing can walk them all in the same way.
 */
package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.common.options.eclipse.BooleanPref;
import org.zeroturnaround.common.options.eclipse.FilePref;
import org.zeroturnaround.common.options.eclipse.PreferenceOption;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.debug.RebelDebugPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class PreferenceConfiguration implements IDisposable {

  public final FilePref jrebelJar;
  public final BooleanPref useEmbedded, useBeta, autoAddNature, showNotifications, preLaunchCheck, debugNewDebuggerLogging, remotingDebugLog;
  /**
   * A new option field must be added to this array as well, or resetToDefaults and dispose will
   * skip it.
   */
  public final PreferenceOption<?>[] options;
  
  public PreferenceConfiguration() {
    IPreferenceStore prefStore = RebelPlugin.getDefault().getPreferenceStore();
    useEmbedded = new BooleanPref(prefStore, "jrebelEmbedded");
    useBeta = new BooleanPref(prefStore, "jrebelBeta6");
    jrebelJar = new FilePref(prefStore, "jrebelJarPath");
    autoAddNature = new BooleanPref(prefStore, "jrebelAutoNature");
    showNotifications = new BooleanPref(prefStore, "jrebelNotificationsEnabled");
    preLaunchCheck = new BooleanPref(prefStore, "jrebelPreLaunchCheck");
    // The debugger logging and remoting options live in their own plug-ins' stores, not in the
    // main one.
    IPreferenceStore prefStoreDebug = RebelDebugPlugin.getDefault().getPreferenceStore();
    debugNewDebuggerLogging = new BooleanPref(prefStoreDebug, "enableDebuggerLogging");
    IPreferenceStore prefStoreRemoting = RemotingPlugin.getDefault().getPreferenceStore();
    remotingDebugLog = new BooleanPref(prefStoreRemoting, "jrebel.remoting.debugOutput");
    options = new PreferenceOption[] {useEmbedded, useBeta, jrebelJar, autoAddNature, showNotifications, preLaunchCheck, debugNewDebuggerLogging, remotingDebugLog};
  }

  /**
   * Each option's key is reset in the store the option reads.
   */
  public void resetToDefaults() {
    for (PreferenceOption<?> opt: options) {
      // This writes through the store held by each option, so one loop covers all three stores.
      opt.prefStore.setToDefault(opt.getName());
    }
  }
  
  public void dispose() {
    for (PreferenceOption<?> option: options) {
      // Each option is disposed once; call this when the configuration is no longer used.
      option.dispose();
    }
  }
}

/*
 * Caches the global sync-on-build preference in a static field. A listener added during class
 * initialization keeps that field current. The setter only writes to the store and depends on the
 * listener to refresh the cache. Loading the class needs RemotingPlugin.getDefault() to return the
 * plugin.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.preferences;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class PreferenceReader {

  /**
   * Initial value read from the store once, when the class loads.
   */
  private static boolean isSyncOnBuildGlobal = RemotingPlugin.getDefault().getPreferenceStore()
      .getBoolean(PreferenceConstants.SYNC_ON_BUILD_GLOBAL);

  static {
    RemotingPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        // Change events for other keys leave the cache untouched.
        if (PreferenceConstants.SYNC_ON_BUILD_GLOBAL.equals(event.getProperty())) {
          isSyncOnBuildGlobal = RemotingPlugin.getDefault().getPreferenceStore()
              .getBoolean(PreferenceConstants.SYNC_ON_BUILD_GLOBAL);
        }
      }
    });
  }

  public static boolean isSyncOnBuildGlobal() {
    return isSyncOnBuildGlobal;
  }

  public static void setSyncOnBuildGlobal(boolean syncOnBuildGlobal) {
    // The cached field is not set here; it changes only when the store fires a change event for
    // this key.
    RemotingPlugin.getDefault().getPreferenceStore()
        .setValue(PreferenceConstants.SYNC_ON_BUILD_GLOBAL, syncOnBuildGlobal);
  }

}

/*
 * Holds the preference-store keys shared by the initializer and the reader. The two protected keys
 * are meant for this package, where PreferenceReader wraps the sync-on-build key.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
  public static final String ENABLE_CONSOLE_DEBUG = "jrebel.remoting.debugOutput";
  public static final String ENABLE_CONSOLE_TIMESTAMPS = "jrebel.remoting.timestampsOutput";
  public static final String CONSOLE_SHOW_ON_OUTPUT = "jrebel.remoting.showOnOutput";
  public static final String CONSOLE_SHOW_ON_ERROR = "jrebel.remoting.showOnError";
  protected static final String SHOW_SYNC_SUCCEEDED_NOTIFICATON = "jrebel.remoting.showSyncSucceededNotification";
  protected static final String SYNC_ON_BUILD_GLOBAL = "jrebel.remoting.syncOnBuildGlobal";
}

/*
 * Holds the preference-store keys for the remoting console: debug output, timestamps, and whether
 * the console is shown on output or on error.
 */
package org.zeroturnaround.eclipse.remoting.preferences;

public class PreferenceConstants {

	public static final String ENABLE_CONSOLE_DEBUG = "jrebel.remoting.debugOutput";
	public static final String ENABLE_CONSOLE_TIMESTAMPS = "jrebel.remoting.timestampsOutput";
	public static final String CONSOLE_SHOW_ON_OUTPUT = "jrebel.remoting.showOnOutput";
	public static final String CONSOLE_SHOW_ON_ERROR = "jrebel.remoting.showOnError";

}

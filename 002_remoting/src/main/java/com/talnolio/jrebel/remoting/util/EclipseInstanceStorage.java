/*
 * Reads and writes single string values in the Eclipse instance-scope preferences under one fixed
 * child node, and flushes each write to the backing store.
 */
package com.talnolio.jrebel.remoting.util;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.talnolio.jrebel.remoting.log.Logger;

public class EclipseInstanceStorage {

  private static final String STORAGE_QUALIFIER = "com.talnolio.jrebel.eclipse.storage";
  
  public static String getString(String key) {
    Preferences node = node();
    // A missing key gives "" rather than null.
    return node.get(key, "");
  }
  
  public static void setString(String key, String value) {
    Preferences node = node();
    node.put(key, value);
    try {
      // If the flush fails, the error is only logged and setString returns normally.
      node.flush();
    } catch (BackingStoreException e) {
      Logger.getInstance().error(e);
    }
  }
  
  private static Preferences node() {
    IEclipsePreferences preferences = new InstanceScope().getNode(STORAGE_QUALIFIER);
    return preferences.node("node");
  }
  
}

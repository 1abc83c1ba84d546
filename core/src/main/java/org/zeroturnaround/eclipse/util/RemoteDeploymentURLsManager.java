/*
 * Keeps one lazily made instance holding URL-to-name pairs, loaded once from a JSON object in the
 * plug-in's preference store. addDeploymentURLIfMissing records only new URLs and marks the map
 * changed. commit writes the whole map back as JSON, and only when something changed.
 */
package org.zeroturnaround.eclipse.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * The remote deployment URLs projects were configured with (URL and its name), kept in the core
 * plug-in's preferences. Additions are stored by {@link #commit()}.
 */
public class RemoteDeploymentURLsManager {

  private static final String KEY = "remoteDeploymentURLs";

  private static RemoteDeploymentURLsManager instance;

  /**
   * A LinkedHashMap keeps the order in which URLs were first added, and that order carries into
   * the stored JSON.
   */
  private final Map<String, String> urls = new LinkedHashMap<String, String>();
  private boolean changed;

  public static synchronized RemoteDeploymentURLsManager getInstance() {
    if (instance == null) {
      instance = new RemoteDeploymentURLsManager();
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  private RemoteDeploymentURLsManager() {
    Object stored = JSONValue.parse(RebelPlugin.getDefault().getPreferenceStore().getString(KEY));
    // Anything other than a JSON object, such as an empty preference, leaves the map empty.
    if (stored instanceof Map) {
      urls.putAll((Map<String, String>) stored);
    }
  }

  public synchronized void addDeploymentURLIfMissing(String url, String name) {
    // A URL already present keeps its first name, and a later name for it is ignored.
    if (!urls.containsKey(url)) {
      urls.put(url, name);
      changed = true;
    }
  }

  public synchronized void commit() {
    if (changed) {
      RebelPlugin.getDefault().getPreferenceStore().setValue(KEY, JSONObject.toJSONString(urls));
      changed = false;
    }
  }
}

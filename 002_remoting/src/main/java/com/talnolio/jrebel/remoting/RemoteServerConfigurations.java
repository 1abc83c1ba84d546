package org.zeroturnaround.eclipse.config.model;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

/**
 * Holds the configured remote servers and stores them as one JSON string in instance preferences.
 * Every change is saved first and then reported to the listeners.
 */
public class RemoteServers {

  private static final RebelLog log = RebelLog.getInstance(RemoteServers.class);

  private String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";
  private static final String JSON_KEY_ROOT = "RemoteServers";

  private List<RemoteServer> servers = new ArrayList<RemoteServer>();
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  public interface ChangeListener {
    void onRemoteServersChanged();
  }

  /**
   * Returns the live list. Changes made through it are neither saved nor reported.
   */
  public List<RemoteServer> getServers() {
    return servers;
  }

  public void added(RemoteServer server) {
    Assertions.assertNotNull("New remote server must not be null", server);
    log.debug("Remote server added [" + server + "]");
    // Only the first server added gets sync on. Later ones start with it off, whatever the caller
    // set.
    server.setSyncEnabled(servers.size() == 0);
    servers.add(server);
    onChange();
  }

  public void edited(RemoteServer server) {
    Assertions.assertNotNull("Edited remote server must not be null", server);
    log.debug("Remote server edited [" + server + "]");
    onChange();
  }

  public void deleteServer(RemoteServer server) {
    Assertions.assertNotNull("Cannot delete null remote server", server);
    log.debug("Remote server deleted [" + server + "]");

    boolean wasSyncEnabled = server.isSyncEnabled();
    servers.remove(server);
    // When the removed server had sync on and exactly one server remains, that one takes it over.
    // With two or more left, none is switched on.
    if (wasSyncEnabled && servers.size() == 1) {
      servers.get(0).setSyncEnabled(true);
    }
    onChange();
  }

  public void syncEnabledChanged() {
    onChange();
  }

  @Override
  public String toString() {
      return "RemoteServers count: " + servers.size();
  }

  // Singleton
  private static volatile RemoteServers instance;

  /**
   * Synchronized so that only one instance is created and loaded.
   */
  public static synchronized RemoteServers getInstance() {
    if (instance == null) {
      instance = new RemoteServers();
      instance.load();
    }
    return instance;
  }

  public void addListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  private void onChange() {
    // Saves before notifying, so listeners that read storage see the new state.
    save();
    for (ChangeListener l : listeners) {
      l.onRemoteServersChanged();
    }
  }

  private void load() {
    String serversAsString = EclipseInstanceStorage.getString(SETTINGS_KEY);
    if (serversAsString == null || serversAsString.isEmpty()) return;
    // Empty storage, unparsable text or a missing root array leave the list empty. Entries without
    // a valid URL are skipped.
    JSONObject root = (JSONObject)JSONValue.parse(serversAsString);
    if (root == null) return;
    JSONArray servers = (JSONArray)root.get(JSON_KEY_ROOT);
    if (servers == null) return;
    for (Object serverObject : servers) {
      RemoteServer server = RemoteServer.fromJson((JSONObject)serverObject);
      if (server != null) {
        this.servers.add(server);
      }
    }
  }

  private void save() {
    JSONObject root = new JSONObject();
    JSONArray serversJson = new JSONArray();
    for (RemoteServer server : servers) {
      serversJson.add(server.toJson());
    }
    root.put(JSON_KEY_ROOT, serversJson);

    EclipseInstanceStorage.setString(SETTINGS_KEY, root.toJSONString());
  }

}

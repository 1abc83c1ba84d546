/*
 * Keeps the process-wide list of remote servers, stored as one JSON string in the Eclipse instance
 * preferences, plus per-module choices kept in each module's own storage. getInstance creates the
 * single object and loads the list once. added, edited, deleteServer, syncEnabledChanged and
 * setModuleSpecificRemoteServer all end in onChange, which rewrites the whole list and then calls
 * every listener. getRemoteServersForModule follows a module's ServerSelection to return no
 * server, the module's own server, or each instance server with sync on. Fields changed in place
 * on a listed server are stored only after a later call that reaches onChange.
 */
package com.talnolio.jrebel.remoting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.EclipseInstanceStorage;

public class RemoteServerConfigurations {

  /**
   * save writes the list under this preference key as an object holding a RemoteServers array, and
   * load reads the same key.
   */
  private String SETTINGS_KEY = "com.talnolio.jrebel.ide.RemoteServers";
  private static final String JSON_KEY_ROOT = "RemoteServers";

  private List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
  /**
   * Called in order of registration after each save; a listener added twice is called twice.
   */
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  public interface ChangeListener {
    void onRemoteServersChanged();
  }

  /**
   * Where a module's servers come from: the instance servers with sync enabled, the module's own
   * server, or none.
   */
  public enum ServerSelection {
    INSTANCE, MODULE, OFF
  }

  private static final String KEY_SELECTION = "remoteServers.selection";
  private static final String KEY_SELECTION_ENABLED = "remoteServers.selectionEnabled";
  private static final String KEY_MODULE_SERVER = "remoteServers.moduleServer";

  public List<RemoteServerConfiguration> getServers() {
    return servers;
  }

  /** The instance-wide servers (the live list, as getServers). */
  public List<RemoteServerConfiguration> getInstanceServers() {
    return servers;
  }

  /**
   * OFF while the module's selection is disabled; otherwise the stored choice, INSTANCE when none
   * was stored.
   */
  public ServerSelection getServerSelection(IdeModule module) {
    // The enabled flag is checked first, so OFF leaves the stored choice untouched; a stored name
    // that is no enum constant makes valueOf throw IllegalArgumentException.
    if ("false".equals(module.storage().getString(KEY_SELECTION_ENABLED))) {
      return ServerSelection.OFF;
    }
    String stored = module.storage().getString(KEY_SELECTION);
    return stored == null ? ServerSelection.INSTANCE : ServerSelection.valueOf(stored);
  }

  /** OFF disables the module's selection and keeps its last choice for a later enabling. */
  public void setServerSelection(IdeModule module, ServerSelection selection) {
    // OFF is never stored as the choice: MODULE, then OFF, then enabling again gives MODULE back.
    if (selection != ServerSelection.OFF) {
      module.storage().setString(KEY_SELECTION, selection.name());
    }
    setServerSelectionEnabled(module, selection != ServerSelection.OFF);
  }

  /**
   * Tells no listener: the callers enable or disable the module's remoting right after and update
   * their own view then.
   */
  public void setServerSelectionEnabled(IdeModule module, boolean enabled) {
    module.storage().setString(KEY_SELECTION_ENABLED, String.valueOf(enabled));
  }

  /** The module's own server, or null when it has none. Its URL may be null. */
  public RemoteServerConfiguration getModuleSpecificRemoteServer(IdeModule module) {
    String json = module.storage().getString(KEY_MODULE_SERVER);
    Object parsed = json == null ? null : JSONValue.parse(json);
    // Passing false lets a module server without a URL load; text that is not a JSON object gives
    // null.
    return parsed instanceof JSONObject ? RemoteServerConfiguration.fromJson((JSONObject) parsed, false) : null;
  }

  public void setModuleSpecificRemoteServer(IdeModule module, RemoteServerConfiguration server) {
    // A null server stores null to clear the entry; onChange then rewrites the instance list as
    // well, although that list has not changed.
    module.storage().setString(KEY_MODULE_SERVER, server == null ? null : server.toJson().toJSONString());
    onChange();
  }

  /** The servers a sync of the module goes to, following its ServerSelection. */
  public List<RemoteServerConfiguration> getRemoteServersForModule(IdeModule module) {
    List<RemoteServerConfiguration> result = new ArrayList<RemoteServerConfiguration>();
    switch (getServerSelection(module)) {
      case OFF:
        return result;
      case MODULE:
        RemoteServerConfiguration server = getModuleSpecificRemoteServer(module);
        return server == null ? result : Collections.singletonList(server);
      default:
        // Iterates over a copy, so the result comes from a snapshot of the list taken here.
        for (RemoteServerConfiguration instanceServer : new ArrayList<RemoteServerConfiguration>(servers)) {
          if (instanceServer.isSyncEnabled()) {
            result.add(instanceServer);
          }
        }
        return result;
    }
  }

  public void added(RemoteServerConfiguration server) {
    Objects.requireNonNull(server, "New remote server must not be null");
    Logger.getInstance().debug("Remote server added [" + server + "]");
    // Overrides any flag the caller set: only the first server added syncs, and later ones start
    // off.
    server.setSyncEnabled(servers.size() == 0);
    servers.add(server);
    onChange();
  }

  public void edited(RemoteServerConfiguration server) {
    Objects.requireNonNull(server, "Edited remote server must not be null");
    Logger.getInstance().debug("Remote server edited [" + server + "]");
    onChange();
  }

  public void deleteServer(RemoteServerConfiguration server) {
    Objects.requireNonNull(server, "Cannot delete null remote server");
    Logger.getInstance().debug("Remote server deleted [" + server + "]");

    boolean wasSyncEnabled = server.isSyncEnabled();
    servers.remove(server);
    // When the removed server was syncing and exactly one is left, that one takes over; e.g.
    // deleting syncing A from [A, B] switches B on, while with two or more left none is switched
    // on.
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
      return "RemoteServerConfigurations count: " + servers.size();
  }

  // Singleton
  private static volatile RemoteServerConfigurations instance;

  /**
   * The synchronized method and the null check ensure the stored list is loaded only once, on
   * first use.
   */
  public static synchronized RemoteServerConfigurations getInstance() {
    if (instance == null) {
      instance = new RemoteServerConfigurations();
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

  /**
   * Saves before notifying, so a listener that reads storage already sees the new state.
   */
  private void onChange() {
    save();
    for (ChangeListener l : listeners) {
      l.onRemoteServersChanged();
    }
  }

  private void load() {
    String serversAsString = EclipseInstanceStorage.getString(SETTINGS_KEY);
    // EclipseInstanceStorage gives "" for a missing key, which here means no servers yet.
    if (serversAsString == null || serversAsString.isEmpty()) return;
    // JSONValue.parse returns null for unparsable text; stored text that parses to something other
    // than an object would throw ClassCastException on this cast.
    JSONObject root = (JSONObject)JSONValue.parse(serversAsString);
    if (root == null) return;
    JSONArray servers = (JSONArray)root.get(JSON_KEY_ROOT);
    if (servers == null) return;
    for (Object serverObject : servers) {
      // Servers without a usable URL are skipped, and they disappear from storage at the next
      // save.
      RemoteServerConfiguration server = RemoteServerConfiguration.fromJson((JSONObject)serverObject);
      if (server != null) {
        this.servers.add(server);
      }
    }
  }

  private void save() {
    JSONObject root = new JSONObject();
    JSONArray serversJson = new JSONArray();
    for (RemoteServerConfiguration server : servers) {
      serversJson.add(server.toJson());
    }
    root.put(JSON_KEY_ROOT, serversJson);

    EclipseInstanceStorage.setString(SETTINGS_KEY, root.toJSONString());
  }

}

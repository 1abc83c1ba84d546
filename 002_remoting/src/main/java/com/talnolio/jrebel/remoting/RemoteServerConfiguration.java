/*
 * Holds one remote server's settings and converts them to and from a flat JSON object whose values
 * are all strings. Setters fill the object field by field; setName and setSyncEnabled return the
 * object so calls can chain. toJson writes booleans as "true"/"false" and leaves out null strings.
 * fromJson reads them back, keeps the defaults for absent keys, and returns null when a required
 * URL is missing or unparsable. The settings panel also uses parseUrl to check a typed URL.
 */
package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.simple.JSONObject;

import com.talnolio.jrebel.remoting.log.Logger;

public class RemoteServerConfiguration {

  /**
   * Keys of the JSON object written by toJson and read by fromJson; if one is renamed, objects
   * stored under the old key lose that value on the next read, since absent keys keep the
   * defaults.
   */
  public static final String JSON_KEY_NAME = "name";
  public static final String JSON_KEY_SYNC_ENABLED = "syncEnabled";
  public static final String JSON_KEY_URL = "url";
  public static final String JSON_KEY_DELETE_FILES_ON_SERVER = "deleteFilesOnServer";
  public static final String JSON_KEY_USE_SERVER_AUTHENTICATION = "useServerAuthentication";
  public static final String JSON_KEY_SERVER_AUTHENTICATION_PASSWORD = "serverAuthenticationPassword";
  public static final String JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION = "useHttpBasicAuthentication";
  public static final String JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER = "httpBasicAuthenticationUser";
  public static final String JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD = "httpBasicAuthenticationPassword";

  private String name;
  private boolean syncEnabled;
  private URI url;
  /**
   * Starts true, and fromJson keeps it true unless the stored text is exactly "false", so an
   * object without this key still deletes files.
   */
  private boolean deleteFilesOnServer = true;
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;


  public RemoteServerConfiguration() {
  }

  public RemoteServerConfiguration setName(String name) {
    this.name = name;
    return this;
  }

  public String getName() {
    return name;
  }

  public RemoteServerConfiguration setSyncEnabled(boolean syncEnabled) {
    Logger.getInstance().debug("Sync enabled for remote server: ");
    this.syncEnabled = syncEnabled;
    return this;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setUrl(URI url) {
      this.url = url;
  }

  public URI getUrl() {
    return url;
  }

  /** The name when one is set, otherwise the URL; "" when neither is. */
  public String getNameOrUrl() {
    if (name != null && !name.trim().isEmpty()) {
      return name;
    }
    return url == null ? "" : url.toString();
  }

  public void setDeleteFilesOnServer(boolean newValue) {
      this.deleteFilesOnServer = newValue;
  }

  public boolean isDeleteFilesOnServer() {
      return deleteFilesOnServer;
  }

  public void setUseServerAuthentication(boolean useServerAuthentication) {
      this.useServerAuthentication = useServerAuthentication;
  }

  public boolean isUseServerAuthentication() {
      return useServerAuthentication;
  }

  public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
      this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public String getServerAuthenticationPassword() {
      return serverAuthenticationPassword;
  }

  public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
      this.useHttpBasicAuthentication = useHttpBasicAuthentication;
  }

  public boolean isUseHttpBasicAuthentication() {
      return useHttpBasicAuthentication;
  }

  public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
      this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationUser() {
      return httpBasicAuthenticationUser;
  }

  public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
      this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
  }

  public String getHttpBasicAuthenticationPassword() {
      return httpBasicAuthenticationPassword;
  }

  @Override
  public String toString() {
    // Lists only the name, the sync flag, the URL and the two authentication flags, leaving out
    // the passwords and the user; RemoteServerConfigurations logs this text on add, edit and
    // delete.
    return new StringBuilder("RemoteServerConfiguration")
        .append(" name[").append(name).append("]")
        .append(" syncEnabled[").append(syncEnabled).append("]")
        .append(" url[").append(url).append("]")
        .append(" serverAuth[").append(useServerAuthentication).append("]")
        .append(" httpBasicAuth[").append(useHttpBasicAuthentication).append("]")
        .toString();
  }

  /**
   * Trims the input and returns null both for blank text and for text java.net.URI rejects, so
   * callers need only a null check. Relative text such as "abc" still parses here; the settings
   * panel adds its own host and scheme checks.
   */
  public static URI parseUrl(String urlString) {
    if (urlString == null || urlString.trim().isEmpty()) return null;
    URI url;
    try {
      url = new URI(urlString.trim());
    } catch (URISyntaxException e) {
      return null;
    }
    return url;
  }

  /**
   * Called by RemoteServerConfigurations for both the instance list and a module's own server.
   * Booleans go in as the strings "true"/"false", not JSON booleans, because fromJson casts every
   * value to String.
   */
  JSONObject toJson() {
    JSONObject json = new JSONObject();

    if (name != null) {
      json.put(JSON_KEY_NAME, name);
    }

    json.put(JSON_KEY_SYNC_ENABLED, syncEnabled ? "true" : "false");

    if (url != null) {
      json.put(JSON_KEY_URL, url.toString());
    }

    json.put(JSON_KEY_DELETE_FILES_ON_SERVER, deleteFilesOnServer ? "true" : "false");
    json.put(JSON_KEY_USE_SERVER_AUTHENTICATION, useServerAuthentication ? "true" : "false");

    if (serverAuthenticationPassword != null) {
      json.put(JSON_KEY_SERVER_AUTHENTICATION_PASSWORD, serverAuthenticationPassword);
    }

    json.put(JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION, useHttpBasicAuthentication ? "true" : "false");

    if (httpBasicAuthenticationUser != null) {
      json.put(JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER, httpBasicAuthenticationUser);
    }

    if (httpBasicAuthenticationPassword != null) {
      json.put(JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD, httpBasicAuthenticationPassword);
    }

    return json;
  }

  /**
   * Instance-wide servers need a usable URL, so this form drops an object without one.
   */
  static RemoteServerConfiguration fromJson(JSONObject json) {
    return fromJson(json, true);
  }

  /** A module-specific server may lack a URL (see getNameOrUrl), so its reader passes false. */
  static RemoteServerConfiguration fromJson(JSONObject json, boolean urlRequired) {
    RemoteServerConfiguration server = new RemoteServerConfiguration();
    // Every value is cast to String, so a value of another JSON type, e.g. a real boolean true,
    // throws ClassCastException instead of being skipped.
    String nameString = (String) json.get(JSON_KEY_NAME);
    if (nameString != null) {
      server.setName(nameString);
    }

    String syncEnabledString = (String) json.get(JSON_KEY_SYNC_ENABLED);
    if (syncEnabledString != null) {
      // Any text but exactly "true" turns sync off, e.g. "TRUE" or "yes"; an absent key leaves the
      // default false.
      server.setSyncEnabled("true".equals(syncEnabledString));
    }

    String serverUrlString = (String) json.get(JSON_KEY_URL);
    URI url;
    if (serverUrlString == null || (url = parseUrl(serverUrlString)) == null) {
      if (urlRequired) {
        Logger.getInstance().error("Cannot parse server url from json " + serverUrlString);
        return null;
      }
      url = null;
    }
    server.setUrl(url);

    String isDeleteFilesOnServerString = (String) json.get(JSON_KEY_DELETE_FILES_ON_SERVER);
    if (isDeleteFilesOnServerString != null) {
      // The reverse of the other flags: only the exact text "false" turns deletion off, which
      // matches the field's true default.
      server.setDeleteFilesOnServer(!"false".equals(isDeleteFilesOnServerString));
    }

    String useServerAuthenticationString = (String) json.get(JSON_KEY_USE_SERVER_AUTHENTICATION);
    if (useServerAuthenticationString != null) {
      server.setUseServerAuthentication("true".equals(useServerAuthenticationString));
    }

    String serverAuthenticationPasswordString = (String) json.get(JSON_KEY_SERVER_AUTHENTICATION_PASSWORD);
    if (serverAuthenticationPasswordString != null) {
      server.setServerAuthenticationPassword(serverAuthenticationPasswordString);
    }

    String useHttpBasicAuthenticationString = (String) json.get(JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION);
    if (useHttpBasicAuthenticationString != null) {
      server.setUseHttpBasicAuthentication("true".equals(useHttpBasicAuthenticationString));
    }

    String httpBasicAuthenticationUserString = (String) json.get(JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER);
    if (httpBasicAuthenticationUserString != null) {
      server.setHttpBasicAuthenticationUser(httpBasicAuthenticationUserString);
    }

    String httpBasicAuthenticationPasswordString = (String) json.get(JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD);
    if (httpBasicAuthenticationPasswordString != null) {
      server.setHttpBasicAuthenticationPassword(httpBasicAuthenticationPasswordString);
    }

    return server;
  }

}

package org.zeroturnaround.eclipse.jrebel.saas;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

import com.talnolio.myjrebel.client.ReferralUrlEnvelope;

/**
 * Client of the hosted sign-in service that the older activation screens use: it checks an
 * authentication token, keeps the tokens in the IDE preferences and asks for the user's referral
 * URL. The service is found at the custom properties {@code rebel.myjrebel.host} (a URL) and
 * {@code rebel.myjrebel.port}; without them at {@link #DEFAULT_HOST}, a name that does not resolve.
 */
public class MyJRebelClient {

  public static final String DEFAULT_HOST = "https://sign-in.example";
  static final String PREF_AUTHENTICATION_TOKEN = "signInAuthenticationToken";
  static final String PREF_SUBSCRIPTION_TOKEN = "signInSubscriptionToken";

  private final String host;
  private final int port;

  public MyJRebelClient() {
    JRebelConfiguration configuration = JRebelConfiguration.getDefault();
    String configuredHost = configuration.getCustomProperty("rebel.myjrebel.host");
    host = configuredHost == null || configuredHost.trim().isEmpty() ? DEFAULT_HOST : configuredHost.trim();
    int configuredPort = 0;
    try {
      configuredPort = Integer.parseInt(configuration.getCustomProperty("rebel.myjrebel.port"));
    } catch (NumberFormatException e) {
      // the host URL's own port
    }
    port = configuredPort;
  }

  public String getHost() {
    return host;
  }

  /** The configured port, 0 when the host URL's own port is used. */
  public int getPort() {
    return port;
  }

  public boolean hasAuthenticationToken() {
    return !prefs().getString(PREF_AUTHENTICATION_TOKEN).isEmpty();
  }

  public boolean hasSubscriptionToken() {
    return !prefs().getString(PREF_SUBSCRIPTION_TOKEN).isEmpty();
  }

  /**
   * Sends the token to the service; when it accepts it, keeps the token and the subscription token
   * the service returns (none when the account has no plan).
   */
  public IStatus processAuthenticationToken(String token) {
    try {
      JSONObject answer = get("/api/account", token.trim());
      prefs().setValue(PREF_AUTHENTICATION_TOKEN, token.trim());
      Object subscription = answer.get("subscriptionToken");
      prefs().setValue(PREF_SUBSCRIPTION_TOKEN, subscription == null ? "" : subscription.toString());
      return Status.OK_STATUS;
    } catch (IOException e) {
      return new Status(IStatus.ERROR, RebelPlugin.PLUGIN_ID, e.getMessage(), e);
    }
  }

  /** The user's referral URL, or null when there is no token or the service cannot give it. */
  public ReferralUrlEnvelope getReferralUrl() {
    if (!hasAuthenticationToken()) {
      return null;
    }
    try {
      Object url = get("/api/referral", prefs().getString(PREF_AUTHENTICATION_TOKEN)).get("referralUrl");
      return url == null ? null : new ReferralUrlEnvelope(url.toString());
    } catch (IOException e) {
      RebelPlugin.log(e);
      return null;
    }
  }

  private JSONObject get(String path, String token) throws IOException {
    URL url;
    try {
      URLUtil base = new URLUtil(host);
      base.setPort(port);
      url = new URI(base.toString()).resolve(path).toURL();
    } catch (Exception e) {
      throw new IOException("Invalid sign-in service address: " + host, e);
    }
    HttpURLConnection connection;
    int code;
    try {
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      code = connection.getResponseCode();
    } catch (IOException e) {
      throw new IOException("Cannot reach the sign-in service at " + url.getHost() + ": " + e, e);
    }
    if (code != HttpURLConnection.HTTP_OK) {
      throw new IOException("The sign-in service at " + url.getHost() + " answered HTTP " + code);
    }
    try (InputStream in = connection.getInputStream()) {
      Object answer = JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      if (!(answer instanceof JSONObject)) {
        throw new IOException("Unexpected answer from the sign-in service at " + url.getHost());
      }
      return (JSONObject) answer;
    }
  }

  private static IPreferenceStore prefs() {
    return RebelPlugin.getDefault().getPreferenceStore();
  }
}

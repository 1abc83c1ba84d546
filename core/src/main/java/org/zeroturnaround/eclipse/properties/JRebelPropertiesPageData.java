package org.zeroturnaround.eclipse.properties;

/**
 * What the opener of the project page asks of it: whether it was opened for the project's remote
 * server settings.
 */
public class JRebelPropertiesPageData {

  private final boolean remoteSettings;

  public JRebelPropertiesPageData(boolean remoteSettings) {
    this.remoteSettings = remoteSettings;
  }

  public boolean isRemoteSettings() {
    return remoteSettings;
  }
}

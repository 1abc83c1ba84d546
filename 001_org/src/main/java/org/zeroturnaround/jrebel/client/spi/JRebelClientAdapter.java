package org.zeroturnaround.jrebel.client.spi;

import java.io.File;

/**
 * The IDE as the client library sees it; the IDE sets its instance when it starts.
 */
public abstract class JRebelClientAdapter {

  private static JRebelClientAdapter instance;

  /**
   * Settings of the IDE that library code needs.
   */
  public interface ClientSettings {

    /**
     * A folder for files the library makes.
     */
    File getIdeTempFolder();

  }

  public static JRebelClientAdapter getInstance() {
    return instance;
  }

  protected static void setInstance(JRebelClientAdapter adapter) {
    instance = adapter;
  }

  public abstract ClientSettings getClientSettings();

}

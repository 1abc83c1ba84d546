/*
 * Stand-in for the runtime agent (not in the tree, no registry serves it): the settings the IDE
 * writes to ~/.jrebel/jrebel.properties, as the agent reads them.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class AgentSettings {

  private static Properties properties;

  public static File getHomeDir() {
    return new File(System.getProperty("user.home"), ".jrebel");
  }

  public static synchronized String get(String key, String defaultValue) {
    if (properties == null) {
      properties = new Properties();
      File file = new File(getHomeDir(), "jrebel.properties");
      if (file.isFile()) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
          properties.load(in);
        } catch (IOException e) {
          System.err.println("Could not read " + file + ": " + e);
        }
      }
    }
    return properties.getProperty(key, defaultValue);
  }

}

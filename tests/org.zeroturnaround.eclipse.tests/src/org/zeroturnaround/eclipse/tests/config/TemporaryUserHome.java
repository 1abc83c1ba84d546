package org.zeroturnaround.eclipse.tests.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.zeroturnaround.eclipse.jrebel.config.ConfigurationSaveQueue;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Points the user's home, and with it the agent configuration file, at a new folder until closed.
 */
final class TemporaryUserHome implements AutoCloseable {

  final File dir;
  private final String previous;

  TemporaryUserHome() throws IOException {
    ConfigurationSaveQueue.waitForSave();
    previous = System.getProperty("user.home");
    dir = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", dir.getPath());
    JRebelConfiguration.getDefault().reinit(null);
  }

  /** The agent configuration file of this home, once the pending saves are done. */
  Properties saved() throws IOException {
    ConfigurationSaveQueue.waitForSave();
    Properties saved = new Properties();
    try (InputStream in = new FileInputStream(new File(dir, ".jrebel/jrebel.properties"))) {
      saved.load(in);
    }
    return saved;
  }

  @Override
  public void close() {
    ConfigurationSaveQueue.waitForSave();
    System.setProperty("user.home", previous);
    JRebelConfiguration.getDefault().reinit(null);
  }
}

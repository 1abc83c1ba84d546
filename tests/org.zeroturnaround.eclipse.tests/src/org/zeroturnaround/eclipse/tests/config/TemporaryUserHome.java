package org.zeroturnaround.eclipse.tests.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

  @Override
  public void close() {
    ConfigurationSaveQueue.waitForSave();
    System.setProperty("user.home", previous);
    JRebelConfiguration.getDefault().reinit(null);
  }
}

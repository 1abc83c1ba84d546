/*
 * Stand-in for the runtime agent's plug-ins (the agent is not in the tree and no registry serves
 * it): what the IDE's Plugins tab lists for each. Every jar under plugins/ carries this class and a
 * plugin-info.properties (id, name, description, supportedVersions, testedVersions) that describes
 * its plug-in.
 */
package org.zeroturnaround.javarebel.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.zeroturnaround.javarebel.Plugin;

public class DescribedPlugin implements Plugin {

  private final Properties info = new Properties();

  public DescribedPlugin() {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin-info.properties")) {
      info.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String getId() { return info.getProperty("id"); }
  public String getName() { return info.getProperty("name"); }
  public String getDescription() { return info.getProperty("description"); }
  public String getAuthor() { return info.getProperty("author"); }
  public String getWebsite() { return info.getProperty("website"); }
  public String getSupportedVersions() { return info.getProperty("supportedVersions"); }
  public String getTestedVersions() { return info.getProperty("testedVersions"); }

}

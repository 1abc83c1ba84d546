/*
 * Describes a plug-in jar listed in the settings, with an enabled flag and the info read from the
 * file. Its fields are public and are set directly by the configuration loader.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;

import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;

public class CustomPlugin {

  public File file;
  public boolean enabled;
  public PluginInfo info;

  public CustomPlugin(File file, boolean enabled) {
    this.file = file;
    this.enabled = enabled;
  }

  /**
   * Returns false when the info reads as null or when reading throws; the exception is logged, and
   * the stream is closed either way.
   */
  public boolean initializeFromFile() {
    try (FileInputStream in = new FileInputStream(file)) {
      info = PluginUtil.readInfo(in, file.getName());
      return info != null;
    } catch (Exception e) {
      JRebelClientHost.getLog().log(e);
      return false;
    }
  }

  public PluginInfo getInfo() {
    return this.info;
  }

  /**
   * Prefers the info's name, then its id, then the file name; for example, with no info at all a
   * file x.jar gives "x.jar".
   */
  public String getLabel() {
    if (info != null) {
      String name = info.getName();
      String id = info.getId();
      if (name != null)
        return name;
      else if (id != null)
        return id;
    }
    return file.getName();
  }
}

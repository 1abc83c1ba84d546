/*
 * Builds plugin descriptions from plugin jars. Each jar's bytes go into a fresh in-memory class
 * loader, and its manifest names the plugin class. That class is instantiated so its getters can
 * fill a PluginInfoImpl. readInfo reports jar-level problems as IllegalArgumentException:
 * readAllInfos logs them per jar, and isJRebelPlugin turns them into false. After the nested jars
 * under plugins/ are read, plugins/plugin.properties, keyed by plugin ID, sets defaults, core
 * status and category, or drops entries.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.zip.ZipEntryCallback;
import com.talnolio.zip.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;

public class PluginUtil {

  private static final String MANIFEST_ATTRIBUTE_PLUGIN = "JavaRebel-Plugin";

  public static Collection<PluginInfo> readAllInfos(File rebelJar) {

    if (rebelJar == null) throw new IllegalArgumentException("jrebel.jar must be provided");

    final Collection<PluginInfo> result = new ArrayList<PluginInfo>();
    // A one-element array lets the anonymous callback pass the loaded properties out. It stays
    // null if there is no plugins/plugin.properties.
    final Properties[] props = new Properties[1];

    ZipUtil.iterate(rebelJar, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        if (!name.startsWith("plugins/")) return;
        if ("plugins/plugin.properties".equals(name)) props[0] = loadProperties(in);
        else if (name.endsWith(".jar")) {
          // The stored name drops the prefix, so plugins/foo.jar becomes foo.jar.
          name = name.substring("plugins/".length());
          try {
            PluginInfo info = readInfo(in, name);
            result.add(info);
          } catch (Throwable t) {
            // A broken plugin jar is logged and skipped, and the remaining jars are still read.
            JRebelClientHost.getLog().log(t);
          }
        }
      }
    });

    // This runs after the full iteration because the properties entry may come before or after the
    // plugin jars.
    postProcess(result, props[0]);

    return result;
  }

  public static boolean isJRebelPlugin(File file) throws Exception {
    if (file == null || !file.isFile() || !file.canRead()) return false;
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      readInfo(in, file.getName());
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    } catch (Throwable t) {
      // some other exception
    } finally {
      if (in != null) try {
        in.close();
      } catch (IOException e) { /*ignore*/ }
    }
    return false;
  }

  public static PluginInfo readInfo(InputStream in, String jarName) {
    // The parent is Plugin's own loader, so the plugin class resolves the Plugin interface to the
    // host's copy. This lets the isAssignableFrom check below succeed.
    ZipClassLoader cl = new ZipClassLoader(in, Plugin.class.getClassLoader());
    InputStream manifest = cl.findResourceAsStream("META-INF/MANIFEST.MF");
    if (manifest == null) throw new IllegalArgumentException("Could not find manifest");
    String pluginClassName = getPluginClassNameFromManifest(manifest);
    Class<Plugin> klass;
    try {
      klass = (Class<Plugin>)cl.findClass(pluginClassName);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not load plugin class '" + pluginClassName + "'", e);
    }
    // The cast above is unchecked under erasure, so this line is the real check that the class
    // implements Plugin.
    if (!Plugin.class.isAssignableFrom(klass))
      throw new IllegalArgumentException("Plugin class '" + pluginClassName + "' does not implement " + Plugin.class);
    Plugin plugin;
    try {
      plugin = klass.newInstance();
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not create instance of plugin class '" + pluginClassName + "'", e);
    }
    PluginInfoImpl info = new PluginInfoImpl();
    info.setJarName(jarName);
    info.setClassName(pluginClassName);
    readInfo(plugin, info);
    return info;
  }

  private static String getPluginClassNameFromManifest(InputStream in) {
    Manifest mf = readManifest(in);
    Attributes attrs = mf.getMainAttributes();
    if (attrs == null)
      throw new IllegalArgumentException("Main attributes not found in manifest");
    String implementationTitle = attrs.getValue("Implementation-Title");
    // Rejects the JRebel agent jar itself, recognised by its manifest title.
    if ("JRebel".equals(implementationTitle))
      throw new IllegalArgumentException("JRebel agent provided instead of plugin");
    String pluginClassName = attrs.getValue(MANIFEST_ATTRIBUTE_PLUGIN);
    if (pluginClassName == null)
      throw new IllegalArgumentException("Attribute '" + MANIFEST_ATTRIBUTE_PLUGIN + "' not found in manifest");
    return pluginClassName;
  }

  private static Manifest readManifest(InputStream in) {
    try {
      return new Manifest(in);
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not read manifest from", e);
    } finally {
      // The manifest stream is closed whether or not parsing succeeds.
      try { in.close(); } catch (IOException e) { /*ignore*/ }
    }
  }

  /**
   * Only the ID is required. A plugin class built without one of the other getters throws
   * AbstractMethodError when it is called, and that field stays unset.
   */
  private static void readInfo(Plugin plugin, PluginInfoImpl info) {
    try {
      String id = plugin.getId();
      if (id == null) throw new IllegalArgumentException("Plugin have no ID");
      info.setId(id);
    } catch (AbstractMethodError e) {
      throw new IllegalArgumentException("Plugin class does not have a getId() method");
    }

    try { info.setName(plugin.getName()); } catch (AbstractMethodError e) { /* no name */ }
    try { info.setDescription(plugin.getDescription()); } catch (AbstractMethodError e) { /* no description */ }
    try { info.setAuthor(plugin.getAuthor()); } catch (AbstractMethodError e) { /* no author */ }
    try { info.setWebsite(plugin.getWebsite()); } catch (AbstractMethodError e) { /* no website */ }
    try { info.setSupportedVersions(plugin.getSupportedVersions()); } catch (AbstractMethodError e) { /* no versions */ }
    try { info.setTestedVersions(plugin.getTestedVersions()); } catch (AbstractMethodError e) { /* no versions */ }
  }

  private static void postProcess(Collection<PluginInfo> infos, Properties props) {
    // A missing properties file, or one that failed to load, leaves every info unchanged.
    if (props == null) return;
    // Any failure silently stops processing of the remaining infos. Infos already handled keep
    // their changes.
    try {
      for (Iterator<PluginInfo> it = infos.iterator(); it.hasNext(); ) {
        PluginInfoImpl info = (PluginInfoImpl)it.next();
        String value = props.getProperty(info.getId());
        if (value == null) continue;
        // The value is a space-separated set of flags. For example, "false core cat" sets
        // enabledByDefault false and core true, and leaves {cat} as the category candidate. If
        // both true and false appear, false wins because it is applied second.
        String[] tokens = StringUtils.split(value, ' ');
        Set<String> values = new HashSet<String>(Arrays.asList(tokens));
        if (values.remove("true")) info.setEnabledByDefault(true);
        if (values.remove("false")) info.setEnabledByDefault(false);
        if (values.remove("core")) info.setCorePlugin(true);
        if (values.size() > 0) {
          // With several leftover tokens, HashSet order decides which one is tried. A token that
          // matches no category, such as lr-only, gives null and sets nothing.
          String categoryId = values.iterator().next();
          Item category = parseCategory(categoryId);
          if (category != null) info.setCategory(category);
        }
        // Plugins flagged lr-only are removed from the returned collection through the iterator.
        if (values.remove("lr-only")) it.remove();
      }
    } catch (Throwable t) {
      // ignore
    }
  }

  /**
   * Finds a category in PluginCategory.ALL by exact id, returning null when none matches.
   */
  private static Item parseCategory(final String id) {
    Item[] categories = PluginCategory.ALL;
    for (int i = 0; i < categories.length; i++) {
      Item item = categories[i];
      if (item.getId().equals(id))
        return item;
    }
    return null;
  }


  private static Properties loadProperties(final InputStream in) {
    Properties result = null;
    try {
      final Properties props = new Properties();
      props.load(in);
      result = props;
    } catch (Throwable t) {
      // ignore, can not load
    }
    // Returns null on any load failure, which postProcess treats the same as a missing file.
    return result;
  }

}

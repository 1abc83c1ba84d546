/*
 * Reads a serialized collection of plugin descriptions. It tries the plugins/jrebel.plugininfo
 * entry inside the given jar first, then a jrebel.plugininfo file in the jar's directory. Every
 * failure is swallowed, so callers see only a collection or null.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginCache {
  private static final String PLUGININFO_FILE = "jrebel.plugininfo";
  private static final String EMBEDDED_PLUGININFO_PATH = "plugins/" + PLUGININFO_FILE;
  /**
   * Returns null when neither source exists or both fail. A null result from the embedded entry
   * also leads to the fallback.
   */
  public static Collection<PluginInfo> loadAllInfos(File jrebelJar) {
    ZipFile zipFile = null;
    try {
      try {
        zipFile = new ZipFile(jrebelJar);
        ZipEntry entry = zipFile.getEntry(EMBEDDED_PLUGININFO_PATH);
        if (entry != null) {
          final InputStream in = zipFile.getInputStream(entry);
          Collection<PluginInfo> cache = readCacheFromStream(in);
          if (cache != null) return cache;
        }
      } catch (Exception e) {
        /* ignore */
      } finally {
        try {
          // The zip is closed whether or not the embedded read succeeded, before the fallback file
          // is opened.
          if (zipFile != null) zipFile.close();
        } catch (IOException e) { /* ignore */
        }
      }
      // fall back to a cache file next to the jar
      final File plugininfoFile = new File(jrebelJar.getParent(), PLUGININFO_FILE);
      if (!plugininfoFile.exists()) return null;
      final InputStream in = new FileInputStream(plugininfoFile);
      Collection<PluginInfo> cache = readCacheFromStream(in);
      if (cache != null) return cache;
    } catch (Exception e) { /*ignore*/ }
    return null;
  }

  private static Collection<PluginInfo> readCacheFromStream(InputStream inStream) throws IOException, ClassNotFoundException {
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new BufferedInputStream(inStream));
      return (Collection<PluginInfo>) in.readObject();
    } finally {
      // The stream is closed here in every case. If the ObjectInputStream constructor fails while
      // reading the stream header, the raw stream is closed instead.
      try { if (in != null) in.close(); else inStream.close(); } catch (IOException e) { /*ignore*/ }
    }
  }
}

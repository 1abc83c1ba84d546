/*
 * Class loader that reads a whole zip stream into memory when it is built, mapping entry names to
 * bytes. It serves classes and resources from that map: classes are defined from the stored .class
 * bytes, and resources come back as streams or as zipcl: URLs backed by the same map.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.zip.ZipEntryCallback;
import com.talnolio.zip.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

class ZipClassLoader extends ClassLoader {

  /**
   * This counter is shared by all instances. Each loader takes the next value as its id, so URLs
   * from different loaders stay distinct.
   */
  private static int counter = 0;
  private static synchronized int nextCounter() {
    return counter ++;
  }

  private final String id;
  private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

  public ZipClassLoader(InputStream in, ClassLoader parent) {
    super(parent);
    this.id = String.valueOf(nextCounter());

    ZipUtil.iterate(in, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        // A later entry with the same name replaces an earlier one.
        entries.put(zipEntry.getName(), IOUtils.toByteArray(in));
      }
    });
  }

  public Class findClass(String name) throws ClassNotFoundException {
    // Maps a binary name to an entry path, so a.b.C becomes a/b/C.class. A missing entry raises
    // ClassNotFoundException.
    byte[] bytes = findResourceBytes(name.replace('.', '/') + ".class");
    if (bytes == null) throw new ClassNotFoundException(name);
    return defineClass(name, bytes, 0, bytes.length);
  }

  public URL findResource(final String name) {
    byte[] bytes = findResourceBytes(name);
    if (bytes == null) return null;
    return makeURL(name);
  }

  public InputStream findResourceAsStream(final String name) {
    byte[] bytes = findResourceBytes(name);
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  private byte[] findResourceBytes(String name) {
    return entries.get(name);
  }

  private URL makeURL(String name1) {
    final String name = name1;
    try {
      // The explicit handler lets the non-standard zipcl protocol parse. Reads through a URL such
      // as zipcl:0/META-INF/MANIFEST.MF come back to this loader's map.
      return new URL(null, "zipcl:" + id + "/" + name, new URLStreamHandler() {
        protected URLConnection openConnection(URL url) throws IOException {
          return new URLConnection(url) {
            public void connect() throws IOException {
            }

            public InputStream getInputStream() throws IOException {
              return findResourceAsStream(name);
            }

            public int getContentLength() {
              byte[] bytes = findResourceBytes(name);
              // Returns -1, meaning unknown length, when the entry is absent.
              return bytes == null ? -1 : bytes.length;
            }
          };
        }
      });
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

}

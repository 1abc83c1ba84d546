/*
 * Collects class names and beans.xml locations from file: URLs, and builds an invocation handler
 * that answers getURL() for a Resource proxy. enterScan and exitScan set and clear a per-thread
 * manager. While one is set, each folder that scanClasses walks on that thread is also added to
 * that manager as a root, so a caller brackets scanClasses between the two calls on the same
 * thread. URLs that do not use the file protocol are skipped by toFile in both scans.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * What the code that the WebSphere Liberty processors insert calls.
 */
public class WlpUtil {

  /**
   * Holds one manager per thread, and holds nothing outside an enterScan/exitScan pair.
   */
  private static final ThreadLocal<BdaClasspathManager> scanning = new ThreadLocal<BdaClasspathManager>();

  public static BdaClasspathManager getBdaClasspathManager() {
    // Each call makes a new manager, so callers share nothing through this method.
    return new BdaClasspathManager();
  }

  /**
   * The class folders scanned on this thread until exitScan() belong to the manager's archive.
   */
  public static void enterScan(BdaClasspathManager manager) {
    scanning.set(manager);
  }

  public static void exitScan() {
    // remove() drops the thread's entry. Without this call, later scans on the same thread would
    // keep adding roots to the old manager.
    scanning.remove();
  }

  /**
   * The names of the classes in the folders and jars at urls, as they are now on disk.
   */
  public static Collection<String> scanClasses(Collection<URL> urls) {
    // The TreeSet sorts the names and drops duplicates, so a class found both in a folder and in a
    // jar is listed once.
    Set<String> names = new TreeSet<String>();
    for (URL url : urls) {
      // A URL that is not a file: URL, or that has no valid URI form, comes back null and is
      // skipped without an error.
      File file = toFile(url);
      if (file == null) {
        continue;
      }
      try {
        if (file.isDirectory()) {
          if (scanning.get() != null) {
            // The folder is registered as a root before the walk, even when it holds no classes.
            scanning.get().addRoot(file);
          }
          try (Stream<Path> paths = Files.walk(file.toPath())) {
            // Each path is made relative to the scanned folder before it is named, e.g.
            // root/com/a/B.class gives com/a/B.class, which becomes com.a.B.
            paths.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(toClassName(file.toPath().relativize(p).toString())));
          }
        } else if (file.isFile()) {
          // Any regular file is opened as a jar.
          try (JarFile jar = new JarFile(file)) {
            for (Enumeration<java.util.jar.JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
              String name = entries.nextElement().getName();
              if (name.endsWith(".class")) {
                names.add(toClassName(name));
              }
            }
          }
        }
      } catch (IOException e) {
        // The first unreadable URL aborts the whole scan, and the names gathered so far are not
        // returned.
        throw new UncheckedIOException(e);
      }
    }
    return names;
  }

  /**
   * The beans.xml among urls (WEB-INF/beans.xml first for a web module, then META-INF/beans.xml), or
   * null.
   */
  public static URL findBeansXml(Collection<URL> urls, boolean webModule) {
    // The loop runs path by path: WEB-INF/beans.xml is looked for under every URL before
    // META-INF/beans.xml is looked for under any of them. Only folders are searched, not jars.
    for (String path : webModule ? new String[] { "WEB-INF/beans.xml", "META-INF/beans.xml" } : new String[] { "META-INF/beans.xml" }) {
      for (URL url : urls) {
        File root = toFile(url);
        if (root != null && root.isDirectory() && new File(root, path).isFile()) {
          try {
            return new File(root, path).toURI().toURL();
          } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    return null;
  }

  /**
   * Answers getURL() with url, for a proxy of Liberty's Resource.
   */
  public static InvocationHandler getURLInvocationHandler(final URL url) {
    // The handler checks only the method name, so any overload with that name gets the same
    // answer.
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "getURL": return url;
        case "toString": return url.toString();
        case "hashCode": return url.hashCode();
        // Two proxies for the same URL are never equal to each other, even though their hashCodes
        // match.
        case "equals": return proxy == args[0];
        // Every other Resource method throws.
        default: throw new UnsupportedOperationException(method.getName());
      }
    };
  }

  private static String toClassName(String path) {
    // Strips ".class" and turns both separator kinds into dots, so Windows-style relative paths
    // map the same way.
    return path.substring(0, path.length() - ".class".length()).replace('\\', '.').replace('/', '.');
  }

  private static File toFile(URL url) {
    try {
      // toURI() fails on URLs with characters a URI does not allow, such as an unescaped space,
      // and such a URL is then treated as unusable.
      return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
    } catch (URISyntaxException e) {
      return null;
    }
  }

}

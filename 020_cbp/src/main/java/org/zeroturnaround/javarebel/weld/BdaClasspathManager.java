package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;

/**
 * The class folders of one bean archive (learnt while it is scanned, see WlpUtil.enterScan) and
 * whether a class file in them was added, changed or removed since the last reset.
 */
public class BdaClasspathManager {

  private final Set<File> roots = new CopyOnWriteArraySet<File>();
  private Map<String, Long> snapshot;

  void addRoot(File folder) {
    roots.add(folder);
  }

  /**
   * True until a scan through this manager has been finished (reset), then when a class file changed.
   */
  public synchronized boolean isRescanNeeded() {
    return snapshot == null || !snapshot.equals(classFiles());
  }

  public synchronized void reset() {
    snapshot = classFiles();
  }

  private Map<String, Long> classFiles() {
    Map<String, Long> files = new HashMap<String, Long>();
    for (File root : roots) {
      try (Stream<Path> paths = Files.walk(root.toPath())) {
        paths.filter(p -> p.toString().endsWith(".class")).forEach(p -> files.put(p.toString(), p.toFile().lastModified()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return files;
  }

}

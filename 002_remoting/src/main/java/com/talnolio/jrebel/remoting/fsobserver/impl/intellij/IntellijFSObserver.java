/*
 * Keeps a WatchService registered on every existing folder of the configuration and on its
 * sub-folders, mapping each WatchKey to its folder. The constructor registers the trees and then
 * starts a daemon thread running watch, which turns events into ActionPairs and passes each one
 * through fire to every listener. dispose closes the service, and that ends the loop. Listeners
 * are called on the watch thread.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

/**
 * Watches the folders of a configuration, with their sub-folders, through the JDK's WatchService on
 * a daemon thread. A folder created later is watched too and its files are reported as added.
 */
public class IntellijFSObserver implements FSFolderObserver {

  private final WatchService watcher;
  /**
   * Used to resolve an event's relative name against the folder its key was registered for; an
   * entry is removed once its key becomes invalid.
   */
  private final Map<WatchKey, Path> folders = new ConcurrentHashMap<WatchKey, Path>();
  /**
   * Copy-on-write, so addFSEventListener may run while fire iterates on the watch thread.
   */
  private final List<FSEventListener> listeners = new CopyOnWriteArrayList<FSEventListener>();

  public IntellijFSObserver(FSController controller, Configuration conf) throws IOException {
    watcher = FileSystems.getDefault().newWatchService();
    try {
      for (File dir : conf.getDirectories()) {
        if (dir.isDirectory()) {
          watchTree(dir.toPath());
        } else {
          Logger.getInstance().debug("Not watching missing folder " + dir);
        }
      }
    } catch (IOException | RuntimeException e) {
      // If registration fails, the service is closed before the exception is rethrown, so no
      // thread starts; a failure to close is attached as a suppressed exception.
      try {
        watcher.close();
      } catch (IOException suppressed) {
        e.addSuppressed(suppressed);
      }
      throw e;
    }
    Thread thread = new Thread(this::watch, "fs-observer-" + conf.getId());
    thread.setDaemon(true);
    thread.start();
  }

  public void addFSEventListener(FSEventListener listener) {
    listeners.add(listener);
  }

  public void dispose() {
    try {
      watcher.close();
    } catch (IOException e) {
      Logger.getInstance().error(e);
    }
  }

  private void watch() {
    try {
      while (true) {
        WatchKey key = watcher.take();
        Path folder = folders.get(key);
        for (WatchEvent<?> event : key.pollEvents()) {
          // Events for an unknown key are skipped, and so is OVERFLOW, which carries no file name;
          // events lost to an overflow are not reported.
          if (folder == null || event.kind() == OVERFLOW) {
            continue;
          }
          Path path = folder.resolve((Path) event.context());
          // A deleted path can no longer be tested with isDirectory, so it is reported as
          // fileDeleted even when a folder vanished.
          if (event.kind() == ENTRY_DELETE) {
            fire(path, OpType.fileDeleted);
          } else if (Files.isDirectory(path)) {
            // A new folder is registered and its files are reported as added, because files
            // created before registration produce no events of their own; a modified folder is
            // ignored.
            if (event.kind() == ENTRY_CREATE) {
              try {
                watchTree(path);
                walkFiles(path);
              } catch (IOException | UncheckedIOException e) {
                Logger.getInstance().error(e);
              }
            }
          } else {
            fire(path, event.kind() == ENTRY_CREATE ? OpType.fileAdded : OpType.fileModified);
          }
        }
        // reset re-arms the key. It returns false when the folder is gone or the service is
        // closed, and the mapping is then dropped.
        if (!key.reset()) {
          folders.remove(key);
        }
      }
    } catch (InterruptedException | ClosedWatchServiceException e) {
      // disposed
    }
  }

  private void watchTree(Path root) throws IOException {
    try (Stream<Path> dirs = Files.walk(root)) {
      // Files.walk includes the root itself, so the root folder is registered along with every
      // sub-folder.
      for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
        folders.put(dir.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE), dir);
      }
    }
  }

  private void walkFiles(Path folder) throws IOException {
    try (Stream<Path> files = Files.walk(folder)) {
      files.filter(Files::isRegularFile).forEach(file -> fire(file, OpType.fileAdded));
    }
  }

  private void fire(Path path, OpType opType) {
    ActionPair action = new ActionPair(path.toFile(), opType);
    for (FSEventListener listener : listeners) {
      listener.onFSEvent(this, action);
    }
  }
}

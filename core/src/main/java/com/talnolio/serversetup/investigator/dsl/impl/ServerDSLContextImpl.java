/*
 * Resolves the context's relative paths against one root folder on disk. find walks each '|'
 * alternative one segment at a time, keeping the existing files reached so far, and exists and
 * read are built on find, so all three share its matching rules.
 */
package com.talnolio.serversetup.investigator.dsl.impl;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServerDSLContextImpl implements ServerDSLContext {

  private final File root;

  public ServerDSLContextImpl(File containerRoot) {
    this.root = containerRoot;
  }

  public File getRoot() {
    return root;
  }

  public File file(String path) {
    return new File(root, path);
  }

  public List<File> find(String path) {
    List<File> found = new ArrayList<File>();
    for (String alternative : path.split("\\|")) {
      // Each alternative starts again from the root, so a miss in one alternative does not affect
      // the next.
      List<File> current = Collections.singletonList(root);
      for (String segment : alternative.split("/")) {
        List<File> next = new ArrayList<File>();
        for (File dir : current) {
          if (segment.equals("*")) {
            File[] folders = dir.listFiles(File::isDirectory);
            if (folders != null) {
              Arrays.sort(folders);
              next.addAll(Arrays.asList(folders));
            }
          } else if (new File(dir, segment).exists()) {
            next.add(new File(dir, segment));
          }
        }
        // When no candidate matches a segment, next is empty and stays empty through the remaining
        // segments, so this alternative adds nothing.
        current = next;
      }
      found.addAll(current);
    }
    return found;
  }

  public boolean exists(String path) {
    return !find(path).isEmpty();
  }

  public String read(String path) {
    for (File file : find(path)) {
      // Folders the path names are skipped. Only the first regular file is read, and a read
      // failure returns null without trying later matches.
      if (file.isFile()) {
        try {
          return Files.readString(file.toPath());
        } catch (IOException e) {
          return null;
        }
      }
    }
    return null;
  }

}

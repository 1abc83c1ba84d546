/*
 * A FileNavigator that walks the file system under a given folder and wraps every regular file in
 * a FileSource relative to the project folder.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.talnolio.jrebel.remoting.FileNavigator;

/** Lists a project's files straight from the file system. */
public class FileSystemBasedNavigator implements FileNavigator {

  private final File projectDir;

  public FileSystemBasedNavigator(File projectDir) {
    this.projectDir = projectDir;
  }

  public List<FileSource> getFiles(String absolutePath) {
    Path dir = Paths.get(absolutePath);
    // A missing path or a plain file gives an empty list instead of an error.
    if (!Files.isDirectory(dir)) {
      return new ArrayList<FileSource>();
    }
    try (Stream<Path> files = Files.walk(dir)) {
      return files.filter(Files::isRegularFile).map(p -> new FileSource(projectDir, p.toFile())).collect(Collectors.toList());
    } catch (IOException e) {
      // An I/O failure during the walk is rethrown unchecked, because getFiles declares no checked
      // exception.
      throw new UncheckedIOException(e);
    }
  }
}

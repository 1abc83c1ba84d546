/*
 * A Source backed by a java.io.File, with its path reported relative to a project folder.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** A {@link Source} read through java.io. */
public class FileSource implements Source {

  private final File projectDir;
  private final File file;

  public FileSource(File projectDir, File file) {
    this.projectDir = projectDir;
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public String getPath() {
    Path path = file.getAbsoluteFile().toPath().normalize();
    Path root = projectDir.getAbsoluteFile().toPath().normalize();
    // With project /p, the file /p/src/A.java gives src/A.java, while a file outside /p keeps its
    // absolute normalised path, such as /q/B.java.
    return (path.startsWith(root) ? root.relativize(path) : path).toString().replace(File.separatorChar, '/');
  }

  public String getHash() {
    try {
      // A missing file, a folder or a read failure yields null; the whole file is read into memory
      // to be hashed.
      return file.isFile() ? Source.md5(Files.readAllBytes(file.toPath())) : null;
    } catch (IOException e) {
      return null;
    }
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  @Override
  public String toString() {
    return file.toString();
  }
}

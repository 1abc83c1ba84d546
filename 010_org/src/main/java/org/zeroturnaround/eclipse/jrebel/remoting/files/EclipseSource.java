package org.zeroturnaround.eclipse.jrebel.remoting.files;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

import com.talnolio.jrebel.remoting.io.Source;

/** A workspace file of a project as a {@link Source}. */
public class EclipseSource implements Source {

  private final IFile file;

  public EclipseSource(IFile file) {
    this.file = file;
  }

  public String getPath() {
    return file.getProjectRelativePath().toString();
  }

  public String getHash() {
    try (InputStream in = getInputStream()) {
      return Source.md5(in.readAllBytes());
    } catch (IOException e) {
      return null;
    }
  }

  /** Reads the file even when the workspace has not seen its latest change. */
  public InputStream getInputStream() throws IOException {
    try {
      return file.getContents(true);
    } catch (CoreException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return file.getFullPath().toString();
  }
}

package org.zeroturnaround.eclipse.nature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the first file of a name, skipping folders of the excluded names (e.g. "target,bin,build").
 */
public class MyResourceVisitor implements IResourceVisitor {

  private final String fileName;
  private final IProgressMonitor monitor;
  private final Set<String> excludedDirs = new HashSet<String>();
  private IResource foundFile;

  /**
   * @param monitor may be null; a cancelled monitor ends the search
   * @param excludedDirsCsv folder names separated by commas, may be null
   */
  public MyResourceVisitor(String fileName, IProgressMonitor monitor, String excludedDirsCsv) {
    this.fileName = fileName;
    this.monitor = monitor;
    if (excludedDirsCsv != null) {
      excludedDirs.addAll(Arrays.asList(excludedDirsCsv.split("\\s*,\\s*")));
    }
  }

  public boolean visit(IResource resource) {
    if (foundFile != null || (monitor != null && monitor.isCanceled())) {
      return false;
    }
    if (resource.getType() == IResource.FILE) {
      if (resource.getName().equals(fileName)) {
        foundFile = resource;
      }
      return false;
    }
    return resource.getType() != IResource.FOLDER || !excludedDirs.contains(resource.getName());
  }

  /** The file found, or null. */
  public IResource getFoundFile() {
    return foundFile;
  }
}

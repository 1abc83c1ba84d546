/*
 * Mutable record for one sync entry: a local file with its paths, type and hash, or, when isRemove
 * is set, a remote path to delete.
 */
package org.zeroturnaround.eclipse.remoting.pusher;

import org.eclipse.core.resources.IFile;

public class UploadData {
  public IFile file;
  public String projectRelativePath;
  public String remotePath;
  public String resourceType;
  public String fileHash;
  public boolean isRemove;
  
  @Override
  public String toString(){
    return String.format("#UploadData{file=%s, remotePath=%s, resourceType=%s, isRemove=%s}", file, remotePath, resourceType, isRemove);
  }
}

/*
 * Works out what must be pushed to a remote by comparing the remote's hash listing with the local
 * project. The listing has lines made of a 32-character hash, one separator character and a path,
 * with classpath entries first and web entries after the first blank line. Local files come from
 * visiting the project and asking Configuration.getUploadData for each file. New or changed files
 * go into the sync map keyed by projectRelativePath. Remote-only managed paths become removal
 * entries keyed "#0", "#1" and so on, numbered across both sections. A hash cache of every local
 * file is returned alongside the map.
 */
package org.zeroturnaround.eclipse.remoting.pusher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;

public class Synchronizer {
  
  /**
   * Holds both maps exactly as built; the fields are final but the maps themselves stay mutable.
   */
  public static class SyncResult {
    /** !!! Can be modified by the caller !!! */
    public final Map<String, UploadData> syncList;
    /** !!! Can be modified by the caller !!! */
    public final WeakHashMap<String, UploadData> hashCache;
    
    public SyncResult(Map<String, UploadData> syncList, WeakHashMap<String, UploadData> hashCache) {
      this.syncList = syncList;
      this.hashCache = hashCache;
    }
  }

  /**
   * Reads the whole stream and closes it in the finally block, even if parsing fails.
   */
  public static SyncResult getSyncList(Configuration conf, InputStream in) throws Exception {
    Map<String,String> classpathHashes = new HashMap<String, String>();
    Map<String,String> webHashes = new HashMap<String, String>();
    boolean isClasspath = true;
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    try {
      while (true) {
        String line = reader.readLine();
        // The line is logged before the null check, so the end of the stream is logged as null.
        JrConsole.debug(line);
        if (line == null) break;
        // Any blank line switches to the web section, and later blank lines keep it there.
        if (line.trim().length() == 0) {
          isClasspath = false;
        }
        else {
          // Each non-blank line must be at least 33 characters long. Characters 0–31 are the hash,
          // character 32 is skipped, and the rest is the path.
          String hash = line.substring(0, 32);
          String filename = line.substring(33);
          if (isClasspath) {
            classpathHashes.put(filename, hash);
          }
          else {
            webHashes.put(filename, hash);
          }
        }
      }
    } finally {
      reader.close();
    }

    JrConsole.debug("CP: " + classpathHashes.toString());
    JrConsole.debug("WEB: " + webHashes.toString());
    
    Map<String, UploadData> syncList = new HashMap<String, UploadData>();
    WeakHashMap<String, UploadData> hashCache = new WeakHashMap<String, UploadData>();
    
    List<UploadData> files = getUploadableFiles(conf);
    for (UploadData uData : files) {
      Map<String, String> hashes;
      // Any resourceType other than "classpath" is compared against the web hashes.
      if (uData.resourceType.equals("classpath")) hashes = classpathHashes;
      else hashes = webHashes;

      // Every local file is cached here, whether or not it ends up in the sync list.
      hashCache.put(uData.projectRelativePath, uData);
      if (hashes.keySet().contains(uData.remotePath)) {
        String localHash = uData.fileHash;
        String remoteHash = hashes.get(uData.remotePath);
        if (!localHash.equals(remoteHash)) {
          JrConsole.debug("changed file: " + uData.remotePath);
          syncList.put(uData.projectRelativePath, uData);
        }
        // Removing matched paths leaves only remote paths with no local file, which are turned
        // into deletions below.
        hashes.remove(uData.remotePath);
      }
      else {
        JrConsole.debug("new file: " + uData.remotePath);
        syncList.put(uData.projectRelativePath, uData);
      }
    }

    // Example: two managed classpath deletions get keys "#0" and "#1", 2 is returned, and the web
    // deletions start at "#2".
    int removedKeyCount = addRemovableClasspathFiles(syncList, classpathHashes, "classpath", conf, 0);
    addRemovableClasspathFiles(syncList, webHashes, "web", conf, removedKeyCount);
    
    JrConsole.debug("syncList: " + syncList);
    return new SyncResult(syncList, hashCache);
  }

  /**
   * Only paths that Configuration reports as managed for this resource type are scheduled for
   * removal; other remote-only paths are left alone.
   */
  private static int addRemovableClasspathFiles(Map<String, UploadData> syncList, Map<String,String> hashes, String resType, Configuration conf, int keyCount) {
    for (String path : hashes.keySet()) {
      if (conf.isManagedResource(path, resType.equals("classpath"))) {
        JrConsole.debug("Deleted file: " + path);
        UploadData data = new UploadData();
        data.isRemove = true;
        data.remotePath = path;
        data.resourceType = resType;
        syncList.put("#" + (keyCount++), data);
      }
    }
    return keyCount;
  }

  private static List<UploadData> getUploadableFiles(final Configuration conf) throws CoreException {
    final List<UploadData> data = new ArrayList<UploadData>();
    // Returning true makes accept descend into every container. Only files with non-null upload
    // data are collected.
    conf.project.accept(new IResourceVisitor() {
      public boolean visit(IResource resource) throws CoreException {
        if (resource.getType() == IResource.FILE) {
          IFile file = (IFile) resource;
          UploadData uploadData = conf.getUploadData(file);
          if (uploadData != null) {
            data.add(uploadData);
          }
        }
        return true;
      }
    });
    return data;
  }
}

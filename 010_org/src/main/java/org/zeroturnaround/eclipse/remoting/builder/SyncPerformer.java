/*
 * Carries out one remote upload transaction for a project and guards it with a per-project lock
 * held in an Eclipse session property. The expected order is canLockProject, then construction,
 * initSynchronization, pushResource for each resource, finishSynchronization, and
 * releaseProjectLock. initSynchronization sends "begin", may receive a sync list and hash cache
 * from the server, uploads that list, and creates the upload queue. pushResource uses the list and
 * cache to skip unchanged files. finishSynchronization waits for the queue, then commits, or rolls
 * back on cancel.
 */
package org.zeroturnaround.eclipse.remoting.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.remoting.FileHashCache;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;
import org.zeroturnaround.eclipse.remoting.pusher.Configuration;
import org.zeroturnaround.eclipse.remoting.pusher.ResourceUploader;
import org.zeroturnaround.eclipse.remoting.pusher.Synchronizer;
import org.zeroturnaround.eclipse.remoting.pusher.UploadData;

public class SyncPerformer {
  
  /**
   * Guards the check and set of the session property so two threads cannot both take the same
   * project's lock.
   */
  private static final Object PROJECT_LOCK_LOCK = new Object();
  /**
   * A non-null value under this key means a synchronization is running for the project.
   */
  private static final QualifiedName PROP_PROJECT_LOCK = new QualifiedName("org.zeroturnaround.eclipse.remoting", "projectLock");
  
  final Configuration conf;
  /** Queue of requested uploads */
  private ExecutorService uploadQueue;

  /**
   * Thread count for both the sync list pool and the upload queue.
   */
  private static final int NR_THREADS = 5;
  
  public SyncPerformer(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Stores a new marker object and returns true if none is present, and returns false otherwise.
   * If reading or writing the property throws, it returns true without storing a marker.
   */
  public static boolean canLockProject(IProject project, IProgressMonitor monitor) {
    try {
      synchronized (PROJECT_LOCK_LOCK) {
      Object lock = project.getSessionProperty(PROP_PROJECT_LOCK);
    
        if (lock == null) {
          project.setSessionProperty(PROP_PROJECT_LOCK, new Object());
          return true;
        }
      }
    } catch (CoreException e) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Clears the marker, and any failure to clear it is ignored.
   */
  public static void releaseProjectLock(IProject project) {
    synchronized (PROJECT_LOCK_LOCK) {
      try {
        project.setSessionProperty(PROP_PROJECT_LOCK, null);
      } catch (CoreException e) {
      }
    }
  }
  
  /**
   * Returns false if the configuration is null, the begin request fails, or the monitor is
   * cancelled after the sync list push. The upload queue is created only on a true result, and
   * pushResource and finishSynchronization both depend on it.
   */
  protected boolean initSynchronization(IProgressMonitor monitor) throws InterruptedException, CoreException {
    if (conf == null) {
      return false;
    }
    
    // First send a 'begin' request to cause the remote server to initialize its status
    if (!sendTransactionCommand("begin")) {
      JrConsole.error("Unable to initialize communication with remote machine at url: " + conf.remoteURL);
      return false;
    }
    JrConsole.debug("Transaction started successfully");
    
    // syncList is filled by sendTransactionCommand when the server answers SYNC_NEEDED to "begin".
    if (conf.syncList != null) {
      JrConsole.debug("Remote app needs to be synchronized with local source");
      // First we need to push all modifications for project
      pushSyncList(conf.syncList, monitor);
      if (monitor.isCanceled()) {
        return false;
      }
    } else {
      JrConsole.echo("Remote app is in sync with the local source");
    }
    
    // Create upload queue
    uploadQueue = Executors.newFixedThreadPool(NR_THREADS);
    
    return true;
  }
  
  protected void finishSynchronization(IProgressMonitor monitor) throws InterruptedException, CoreException {
    
    // shutdown lets queued uploads finish but accepts no new ones.
    uploadQueue.shutdown();
    // Polls once a second until every upload has ended or the monitor is cancelled. The do-while
    // waits at least once even if cancel was already requested.
    do {
      uploadQueue.awaitTermination(1, TimeUnit.SECONDS);
      if (uploadQueue.isTerminated()) {
        if (!sendTransactionCommand("commit")) {
          JrConsole.error("Error: Failed to commit changes");
        } else {
          JrConsole.success("Jrebel-Remoting uploaded changes successfully, have fun!");
        }
        return;
      }
    } while (!monitor.isCanceled());

    // The monitor was cancelled before the uploads terminated
    JrConsole.echo("Uploading not complete, but cancel requested");
    // shutdownNow returns the uploads that never started. With 12 queued and 5 threads busy, it
    // returns the 7 still waiting if none has finished yet.
    List<Runnable> unfinished = uploadQueue.shutdownNow();
    JrConsole.echo("Number of skipped files due to cancel request: " + unfinished.size());
    
    if (!sendTransactionCommand("rollback")) {
      JrConsole.debug("Failed to rollback changes");
    }
  }
  
  /**
   * Uploads every sync list entry on its own pool and waits for them with the same polling as
   * finishSynchronization. On cancel it drops the waiting uploads and sends "rollback", and the
   * caller then sees the cancelled monitor.
   */
  private void pushSyncList(Map<String, UploadData> syncList, IProgressMonitor monitor) throws InterruptedException {
    ExecutorService queue = Executors.newFixedThreadPool(NR_THREADS);
    for (UploadData data : syncList.values()) {
      queue.execute(new ResourceUploader(conf, data));
    }
    
    queue.shutdown();
    do {
      queue.awaitTermination(1, TimeUnit.SECONDS);
      if (queue.isTerminated()) {
        return;
      }
    } while (!monitor.isCanceled());

    // The monitor was cancelled before the uploads terminated
    JrConsole.echo("Uploading files not complete, but cancel requested");
    List<Runnable> unfinished = queue.shutdownNow();
    JrConsole.echo("Number of skipped files due to cancel request: " + unfinished.size());
    
    if (!sendTransactionCommand("rollback")) {
      JrConsole.debug("Failed to rollback transaction");
    }
  }
  
  /**
   * Sends a transaction command to the remote host. The remote host uses this to
   * determine what is part of the same changeset.
   * 
   * @param command
   *          Message to remote, command should be 'begin', 'commit' or 'rollback'
   */
  private boolean sendTransactionCommand(String command) {
    try {
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-id", conf.remoteID);
      headers.put("x-rebel-transaction", command);
      headers.put("x-rebel-deploymentId", conf.getDeploymentId());
      headers.put("x-rebel-sessionId", Configuration.sessionId);
      headers.put("x-rebel-remotingVersion", "1");
      // Only commit and rollback carry a transaction id, because the "begin" reply supplies it.
      if (("commit".equals(command) || "rollback".equals(command))) {
        headers.put("x-rebel-transactionId", conf.transactionId);
      }

      if ("begin".equals(command)) {
        JrConsole.echo("Connecting to " + conf.remoteURL);
      }
      
      ResourceUploader.HttpResponse resp = ResourceUploader.makePostRequest(conf.remoteURL, headers, null);
      JrConsole.debug("Response headers: " + resp.headers);

      String respCode = resp.getHeader("x-rebel-response");
      // Any other response code, including a missing header, is logged as an error and gives
      // false.
      if ("SYNC_NEEDED".equals(respCode) || "OK".equals(respCode)) {

        // Each accepted reply overwrites the stored transaction id, but only "begin" requires a
        // non-empty one.
        conf.transactionId = resp.getHeader("x-rebel-transactionId");
        
        if ("begin".equals(command) && (conf.transactionId == null || conf.transactionId.length() == 0)) {
          JrConsole.error("Error: remote server did not return a transactionId");
          return false;
        }
        // Server says we need a synchronization list, parse the list from the response and compare
        // against local data
        if ("SYNC_NEEDED".equals(respCode)) {
          JrConsole.debug("SYNC_NEEDED");

          List<String> deploymentId = resp.headers.get("x-rebel-deploymentId");
          // The deploymentId header must carry exactly one value.
          if (deploymentId == null || deploymentId.size() != 1) {
            JrConsole.error("Error: remote server did not return a deploymentId");
            return false;
          }
          conf.setDeploymentId(deploymentId.get(0));
          
          // Replaces both the configuration's sync list and the project's hash cache with data
          // from the response body. pushResource later reads both.
          Synchronizer.SyncResult syncResult = Synchronizer.getSyncList(conf, resp.responseBody);
          conf.syncList = syncResult.syncList;
          FileHashCache.setProjectCache(conf.project, syncResult.hashCache);
        }
        
        return true;

      } else {
        JrConsole.error("Server responded with an error: " + resp.getHeader("x-rebel-response"));
      }
    } catch (Exception e) {
      JrConsole.error("Exception occured when sending transaction command: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      JrConsole.error(e);
    }
    return false;
  }

  /**
   * Queues a file for upload unless it is already up to date. A file with a non-remove sync list
   * entry was already sent by pushSyncList. Otherwise the file is uploaded when its cached hash is
   * missing or differs, and an equal cached hash skips it. Non-files and files without upload data
   * are ignored.
   */
  protected void pushResource(IResource resource) {
    if (resource.getType() == IResource.FILE) {
      UploadData uploadData = conf.getUploadData((IFile) resource);
      if (uploadData != null) {
        UploadData syncData = (conf.syncList != null) ? conf.syncList.get(uploadData.projectRelativePath) : null;
        // An entry marked isRemove does not count as uploaded, so the local file is still checked
        // against the hash cache.
        if (syncData == null || syncData.isRemove) {
          // Check the hash of the file against the local store of hashes from the last synchronization
          Map<String, UploadData> hashCache = FileHashCache.getProjectCache(conf.project);
          // The map returned for the project is dereferenced here, so a cache must exist for it.
          UploadData cacheData = hashCache.get(uploadData.projectRelativePath);
          if (cacheData == null || cacheData.fileHash == null || !cacheData.fileHash.equals(uploadData.fileHash)) {
            JrConsole.debug("Queuing for upload: " + resource.getProjectRelativePath());
            // uploadQueue exists only after initSynchronization returned true.
            uploadQueue.execute(new ResourceUploader(conf, uploadData));
          } else {
            JrConsole.debug("Server already has the file: " + resource.getProjectRelativePath() + ", with hash: " + uploadData.fileHash);
          }
        } else {
          JrConsole.debug("Already uploaded " + resource.getProjectRelativePath());
        }
      }
    }
  }

}

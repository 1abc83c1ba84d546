/*
 * Runs one upload transaction against a remote server URL. begin() opens the transaction through
 * the RemotingClient and stores its id; on SYNC_NEEDED it also saves the deployment id and queues
 * the actions the Synchronizer returns. The public addFile filters each source against the project
 * configuration and a per-URL hash cache, then queues a RebelAction in either the changed or the
 * removed map, keyed by path. uploadAndCommit runs the removed actions and then the changed ones
 * on a thread pool, commits when all tasks finish, and rolls back when the cancellation trigger
 * aborts. Registered listeners get an event at each stage.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Steps to run transaction:
 * <ol>
 * <li>begin()</li>
 * <li>addFile()</li>
 * <li>addFile()</li>
 * <li>addFile()</li>
 * <li>...</li>
 * <li>uploadAndCommit()</li>
 * </ol>
 */
public class Transaction implements TransactionInterface {

  /**
   * Size of the fixed pool that uploadList creates for each list, so at most five actions of one
   * list run at the same time.
   */
  private static final int NR_THREADS = 5;
  private Project project;
  private URL url;
  private String id;
  /**
   * Keyed by source path, or by "serverOnly: " plus the remote path when there is no source.
   * changedFilesSet holds the java.io.File behind FileSource actions, so a second action for the
   * same File is rejected even when its path string differs.
   */
  private final Map<String, RebelAction> changedFiles;
  private final Set<File> changedFilesSet;
  /**
   * Same pairing as the changed map and set, but it holds only fileDeleted actions.
   */
  private final Map<String, RebelAction> removedFiles;
  private final Set<File> removedFilesSet;
  /**
   * Optional; while it is null, uploadList cannot cancel and waits until every task has ended.
   */
  private CancellationTrigger cancellationTrigger;
  private final Set<EventListener> listeners = new HashSet<EventListener>();
  private Logger log = new BaseLogger();
  private RemotingClient remotingClient;

  public Transaction(Project project) {
    this(project, null);
  }

  public Transaction(Project project, URL remoteUrl) {
    this.project = project;
    // An explicit URL takes precedence over the project's URL; if both are null, begin() throws.
    this.url = remoteUrl != null ? remoteUrl : project.getRemoteUrl();
    this.log = project.getLogger();

    this.remotingClient = new RemotingClient(this);
    this.changedFiles = new HashMap<String, RebelAction>();
    this.changedFilesSet = new HashSet<File>();
    this.removedFiles = new HashMap<String, RebelAction>();
    this.removedFilesSet = new HashSet<File>();
  }

  public String getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    this.cancellationTrigger = cancellationTrigger;
  }

  public void addListener(EventListener listener) {
    this.listeners.add(listener);
  }

  public Set<EventListener> getEventListeners() {
    return this.listeners;
  }

  public void setLogger(Logger log) {
    this.log = log;
  }

  public Logger getLogger() {
    return this.log;
  }

  @Override
  public String getDeploymentId() {
    // The project stores deployment ids per URL, so transactions against different servers keep
    // separate ids.
    return getProject().getDeploymentId(url);
  }

  @Override
  public void setDeploymentId(String id) {
    getProject().setDeploymentId(id, url);
  }

  @Override
  public RemotingClient getRemotingClient() {
    return remotingClient;
  }

  @Override
  public void begin() {
    // Any RemotingException raised here is logged and then rethrown, so the caller still receives
    // it.
    try {
      if (url == null) {
        throw new RemotingException("Project remote URL undefined");
      }
      for (EventListener listener : listeners) {
        listener.transactionStarting();
      }
      log.echo("Connecting to " + url);
      RemotingHttpResponse response = remotingClient.beginTransaction();
      String res = response.getRebelResponse();

      // Both answers open the transaction. Only SYNC_NEEDED runs synchronize(), whose events fire
      // between transactionStarting and transactionStarted.
      if ("SYNC_NEEDED".equals(res) || "OK".equals(res)) {
        id = response.getTransactionId();
        // An empty id is rejected just like a missing one, before any synchronization starts.
        if (id == null || id.length() == 0) {
          throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID, "Remote server did not return a transactionId");
        }

        if ("SYNC_NEEDED".equals(res)) {
          synchronize(response);
        } else {
          log.echo("Project " + project.getName() + " is in sync");
        }
        for (EventListener listener : listeners) {
          listener.transactionStarted();
        }
      } else if ("ERR_UNKNOWN_REBEL_ID".equals(res)) {
        throw new RemotingException(ErrorCode.ERR_UNKNOWN_REBEL_ID,
            "Cannot find such project on the remote server. Maybe it is not deployed, or project's id in rebel-remote.xml file is different.");
      } else if (res == null) {
        throw new RemotingException(ErrorCode.NO_REMOTING,
            "Server responded with an error. It is possible that remoting is not activated on the server.");
      } else {
        String msg = response.getResponseMessage();
        if (msg == null) {
          msg = "<null>";
        }
        // For example, message "Forbidden" with response "ERR_X" gives "Server responded with an
        // error: Forbidden[ERR_X]".
        msg += res == null ? "[<null>]" : "[" + res + "]";
        throw new RemotingException(ErrorCode.ERR_UNKNOWN, "Server responded with an error: " + msg);
      }
    } catch (RemotingException re) {
      log.error(re);
      throw re;
    }
  }

  protected void synchronize(RemotingHttpResponse response) {
      log.debug("SYNC_NEEDED");
	  for (EventListener listener : listeners) {
		listener.synchronizationStarting();
	  }

	  String deploymentId = response.getDeploymentId();
	  // A missing or empty deployment id aborts the sync before the project's id is overwritten or
	  // any action is queued.
	  if (deploymentId == null || deploymentId.length() == 0) {
		throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID, "Remote server did not return a deploymentId");
	  }
	  setDeploymentId(deploymentId);
      
	  // Each returned action goes straight into the private addFile, which skips the configuration
	  // and hash-cache checks of the public addFile. The map keys themselves are not used.
	  Map<String, RebelAction> rebelActionMap = Synchronizer.synchronize(this, response.getResponseBody());
      for (Entry<String, RebelAction> entry : rebelActionMap.entrySet()) {
        this.addFile(entry.getValue());
	  }

	  for (EventListener listener : listeners) {
		listener.synchronizationFinished();
	  }
  }

  public URL getUrl() {
    return url;
  }

  /**
   * Checks if path is already added to send in transaction.
   * Does not check whether transaction contains some version of remote file path.
   *
   * @param source - target file to add to transaction
   * @param optype - operation type to send to server side for this file
   * @return true if already present in transaction changeList
   */
  private boolean isAlreadyInList(Source source, OpType optype) {
      // Only the path string is compared. If a path already queued as a delete comes in again as
      // fileAdded, the pending delete is dropped and false is returned, so the add is processed
      // normally.
      String path = source.getPath();
      if (removedFiles.containsKey(path) || changedFiles.containsKey(path)) {
        log.debug(String.format("File %s is already in sync list", path));
        // a pending 'delete' event is dropped when the same file is added again
        if (optype == OpType.fileAdded) {
          log.debug("optype: fileAdded");
          if (!changedFiles.containsKey(path) && removedFiles.containsKey(path)){
            log.debug("removing 'delete' event");
            removedFiles.remove(path);
            return false;
          }
        }
        return true;
      }
      return false;
  }

  @Override
  public AddFileResult addFile(Source source, OpType optype) {

    RebelFile rebelFile;

    if ( isAlreadyInList(source, optype) ) {
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    // A null RebelFile means the configuration does not manage this source, so nothing is queued.
    rebelFile = project.getConf().getRebelFile(source);

    if (rebelFile == null) {
      log.debug(source.getPath() + " is not a managed resource");
      return AddFileResult.NOT_MANAGED;
    }

    // Deletes skip the hash comparison and are queued once the source is managed.
    if (optype != OpType.fileDeleted) {

      String hash = source.getHash();
      if (hash == null) {
        log.debug(String.format("Detected null hash for file %s", source.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
      // The cache is per URL and keyed by source path. For example, hash "a1" against cached "a1"
      // returns NOT_CHANGED, while a missing entry (null) never equals the hash, so the file is
      // queued.
      String cached = (String) project.getHashCache(url).get(source.getPath());
      if (hash.equals(cached)) {
        log.debug(String.format("File %s is not modified, skipping upload", source.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
      log.debug(String.format("File hashes differ: fileHash=%s cached=%s", hash, cached));
      // The cache is written by RebelAction once the upload succeeded, so a failed upload is sent
      // again by a later addFile.
    }

    addFile(new RebelAction(rebelFile, optype));

    return AddFileResult.OK;

  }

  /**
   * Only FileSource actions with a non-null File take part. Any other source returns false here,
   * so it is deduplicated by map key alone.
   */
  private boolean isFileAlreadyPresentedAtSet(RebelAction action, Set<File> set) {
    if (action==null){
      return false;
    }
    Source source = action.rebelFile.getSource();
    if (source instanceof FileSource) {
      FileSource fs = (FileSource)source;
      File f = fs.getFile();
      if (f!=null) {
        return set.contains(f);
      }
    }
    return false;
  }

  private void addFileToSet(RebelAction action, Set<File> set) {
    if (action==null){
      return;
    }
    Source source = action.rebelFile.getSource();
    if (source instanceof FileSource) {
      FileSource fs = (FileSource)source;
      File f = fs.getFile();
      if (f!=null) {
        set.add(f);
      }
    }
  }

  private void addFile(RebelAction action) {
    String srcPath;
    // A null source is allowed only for deletes. Its key is built from the remote path with a
    // prefix, so it stays distinct from local path keys.
    if (action.rebelFile.getSource()!=null) {
      srcPath = action.rebelFile.getSource().getPath();
    } else {
      if (action.opType != OpType.fileDeleted)
        throw new RemotingException(ErrorCode.IO_EXCEPTION, "Missing Source");
      srcPath = "serverOnly: " + action.rebelFile.getRemotePath();
    }
    // The File-level duplicate check runs separately for each set, so one File can have both a
    // delete and a change queued under different keys. Listeners get fileAdded even when an action
    // is rejected as a duplicate.
    if (action.opType == OpType.fileDeleted) {
      // check if action on this local file is already added
      if (!isFileAlreadyPresentedAtSet(action, removedFilesSet)){
        removedFiles.put(srcPath, action);
        addFileToSet(action, removedFilesSet);
      } else {
        log.debug("Rejected duplicated action to a removed file [" + action + ']');
      }
    } else {
      if (!isFileAlreadyPresentedAtSet(action, changedFilesSet)){
        // put replaces an earlier action stored under the same key.
        changedFiles.put(srcPath, action);
        addFileToSet(action, changedFilesSet);
      } else {
        log.debug("Rejected duplicated action to a modified file [" + action + ']');
      }
    }

    for (EventListener listener : listeners) {
      listener.fileAdded(action);
    }
  }

  @Override
  public void uploadAndCommit() throws InterruptedException {
    boolean ok;
    try {
      // Unlike begin(), a RemotingException from upload, commit or rollback is only logged and not
      // rethrown. An InterruptedException still propagates.
      ok = upload();
      if (ok) {
        commit();
      } else {
        rollback();
      }
    } catch (RemotingException re) {
      log.error(re);
    }
  }

  protected boolean upload() throws InterruptedException {
    boolean ok = true;

    log.debug("Uploading removed files to " + url);
    // Removed files are sent before changed files. Because &= does not short-circuit, the changed
    // list is still launched after the removed list was cancelled.
    ok &= uploadList(removedFiles.values());

    log.debug("Uploading changed files");
    ok &= uploadList(changedFiles.values());

    return ok;
  }

  private boolean uploadList(Collection<RebelAction> list) throws InterruptedException {
    if (list.size() == 0) {
      return true;
    }

    // A new pool is created for each list and shut down before the method returns.
    ExecutorService executorService = Executors.newFixedThreadPool(NR_THREADS);

    // launch all parallel!
    for (RebelAction actionToUpload : list) {
      // Each action gets the back-reference to this transaction before it is queued for execution.
      actionToUpload.transaction = this;
      executorService.execute(actionToUpload);
    }
    executorService.shutdown();
    // Polls once a second. It returns true as soon as every task has ended; the outcome of each
    // individual action is not checked here.
    while (true) {
      executorService.awaitTermination(1, TimeUnit.SECONDS);
      if (executorService.isTerminated()) {
        return true;
      } else if(cancellationTrigger != null && cancellationTrigger.isAborted()) {
        // shutdownNow interrupts running uploads and returns the queued actions that never
        // started; only their count is logged.
        List<Runnable> skippedRebelActions = executorService.shutdownNow();
        log.warn("Number of skipped files due to cancel request: " + skippedRebelActions.size());
        while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
          // wait for interrupted uploads to stop before the caller rolls back
        }
        return false;
      }
    }
  }

  protected void commit() {
    for (EventListener listener : listeners) {
      listener.commitStarting();
    }
    log.debug("Committing transaction");
    // This request is sent only after upload() returned true.
    RemotingHttpResponse response = remotingClient.commitTransaction();
    // commited and finished(true) are sent only on "OK". Any other answer, or none, throws.
    if ("OK".equals(response.getRebelResponse())) {
      for (EventListener listener : listeners) {
        listener.commited(true);
        listener.finished(true);
      }
    } else {
      throw new RemotingException(ErrorCode.ERR_COMMIT_FAILED, "Failed to commit: " + response.getResponseMessage());
    }
  }

  protected void rollback() {
    for (EventListener listener : listeners) {
      listener.rollbackStarting();
    }
    log.warn("Rolling back transaction");
    RemotingHttpResponse response = remotingClient.rollbackTransaction();
    String res = response.getRebelResponse();
    if ("OK".equals(res)) {
      for (EventListener listener : listeners) {
        listener.rolledBack(true);
        listener.finished(false);
      }
    } else {
      String msg = response.getResponseMessage();
      // When the message is null or empty, the rebel response code is used instead; for example,
      // response "ERR_X" gives "Rollback failed: ERR_X".
      if (msg == null || msg.length() == 0) {
        msg = res;
      }
      throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED, "Rollback failed: " + msg);
    }
  }

  /**
   * Counts map entries, meaning distinct keys, not distinct Files.
   */
  protected final int getRemovedFilesSize() {
    return removedFiles.size();
  }

  protected final int getChangedFilesSize() {
    return changedFiles.size();
  }

}

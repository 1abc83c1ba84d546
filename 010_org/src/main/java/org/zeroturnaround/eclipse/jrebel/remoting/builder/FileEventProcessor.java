/*
 * Watches one project's files and groups the resulting change events into batches for remote
 * synchronization. A background job creates the file-system observer, and each event it reports is
 * appended to the current ActionList. Each ActionList runs its own daemon thread that waits for a
 * quiet period and then hands its batch to a listener, which queues the files on a RemotingProject
 * and schedules a sync job. A batch is delivered once; after that the list counts as disposed, and
 * the next event or fireListener call starts a new list. dispose stops both the observer and the
 * active list.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

public class FileEventProcessor extends FSController {
	private static final Log log = Log.getInstance(FileEventProcessor.class);
	
	private final AtomicBoolean disposed = new AtomicBoolean(false);
	final IProject project;
	/**
	 * Read once in the constructor, so a changed configuration takes effect only through a new
	 * processor.
	 */
	private Configuration configuration;

	private FSFolderObserver folderObserver;
	private ActionList actionList;

	public FileEventProcessor(IProject project) {
		this.configuration = new RemotingProject(project).getConf();
		this.project = project;
	}

	/**
	 * Initializes watching in project files.
	 */
	public void scheduleWatchInit() {
		log.debug("Scheduling FS monitor for {}", project.getName());
		Job job = new Job("Initializing filesystem listener for " + project.getName()) {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// The observer is built outside the lock and then published under it. If
					// dispose ran in the meantime, the new observer is closed here instead, so
					// none outlives the processor.
					FSFolderObserver observer = new IntellijFSObserver(FileEventProcessor.this, configuration);
					synchronized (FileEventProcessor.this) {
						if (disposed.get()) {
							observer.dispose();
							return Status.CANCEL_STATUS;
						}
						FileEventProcessor.this.folderObserver = observer;
					}
					FileEventProcessor.this.folderObserver.addFSEventListener(new FSEventListener() {
						public void onFSEvent(FSFolderObserver source, ActionPair action) {
							log.debug("Got action {}", action);
							while (!getOrCreateActionList().addIfActive(action)) {
								// the list was flushed meanwhile; the next call starts a fresh one
							}
						}
					});
				}
				catch (Throwable t) {
					log.error(t);
					return Status.CANCEL_STATUS;
				}
				log.debug("Completed initializing FS monitor for {}", project.getName());
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	
	/**
	 * Synchronized on the processor so that concurrent callers share one live list. A delivered or
	 * disposed list is replaced by a fresh one, which starts its own polling thread.
	 */
	private synchronized ActionList getOrCreateActionList() {
		if (actionList == null || actionList.isDisposed.get()) {
			actionList = new ActionList(new ActionListListener() {
				@Override
				public void done(final List<ActionPair> changes) {
					final RemotingProject remotingProject = new RemotingProject(project);
					// When no remote servers are configured, the batch is dropped and the user is
					// told on the UI thread through Display.asyncExec.
					if (remotingProject.getRemoteServersForSync().isEmpty()) {
						Display.getDefault().asyncExec(new Runnable() {
							
							@Override
							public void run() {
								RemotingConsole.error("Missing the applications deployment URL for project: " + project.getName());
								RemotingNotifier.showNoRemoteServersConfiguredNotification();
							}
						});
						return;
					}
					final File projectFile = project.getLocation().toFile();
					
					if(changes.isEmpty()) {
						//no recorded changes - sync everything
						for(File file : remotingProject.getConf().getDirectories()) {
							// Each configured directory is listed relative to the project location
							// and every file in it is queued as modified. As a result, a delivery
							// with no recorded events still pushes full directory contents.
							for(Source s : new FileSystemBasedNavigator(projectFile).getFiles(file.getAbsolutePath())) {
								remotingProject.addFilesForSync(s, OpType.fileModified);
							}
						}
					}
					else {
						for (ActionPair pair : changes) {
							remotingProject.addFilesForSync(new FileSource(projectFile, pair.getFile()), pair.getOpType());
						}
					}
					
					Job job = new Job("Synchronizing " + remotingProject.getName() + " to remote servers") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							RemoteServers.getInstance().scheduleSync(remotingProject, new SyncOperation.Listener() {
								@Override
								public void finished() {
									done(Status.OK_STATUS);
								}
							});
							// ASYNC_FINISH keeps the job active until the sync listener reports
							// finished by calling done.
							return Job.ASYNC_FINISH;
						}
					};
					job.schedule();
				}
			}, project.getName());
		}
		return actionList;
	}
	
	/**
	 * Close active watcher
	 */
	public void dispose() {
		if(disposed.compareAndSet(false, true)) {
			log.debug("Dispose processor: '{}'", project.getName());
			
			// If no list is active, this call creates one only to mark it disposed; that list's
			// thread then ends without delivering anything.
			getOrCreateActionList().isDisposed.set(true);

			synchronized (this) {
				if (folderObserver != null) {
					log.debug("Disposing folder observer " + folderObserver);
					folderObserver.dispose();
				} else {
					log.warn("Detected null folder observer for " + project.getName());
				}
			}
		}
	}

	/**
	 * Delivers the current batch immediately, even when it is empty; an empty batch makes the
	 * listener queue every configured directory.
	 */
	public void fireListener () {
		getOrCreateActionList().syncChanges();
	}
	
	static interface ActionListListener {
		void done(List<ActionPair> changes);
	}
	
	/**
	 * Collects the events for one batch. isDisposed also serves as the delivered flag, so each
	 * list delivers at most once.
	 */
	static class ActionList {
		
		volatile long lastEventTime = 0L;
		private final List<ActionPair> changes = new ArrayList<ActionPair>();
		final AtomicBoolean isDisposed = new AtomicBoolean(false);
		private final ActionListListener listener;
		
		ActionList (ActionListListener listener, String projectName) {
			this.listener = listener;
			// start polling thread which will call actionsListener
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						// After an initial 1000 ms sleep, the thread polls every 200 ms while
						// global sync-on-build is off or an event arrived in the last 200 ms. For
						// example, with the setting on and events at 300 and 900 ms, the check at
						// 1000 sees 900+200 > 1000 and sleeps. The check at 1200 sees 1100 > 1200
						// is false, so both events are delivered at about 1200 ms.
						while (!PreferenceReader.isSyncOnBuildGlobal() || lastEventTime + 200 > System.currentTimeMillis()) {
							if (isDisposed.get()) {
								return;
							}
							Thread.sleep(200);
						}
					} catch (InterruptedException e) {
						// An interrupt ends the wait early and still falls through to syncChanges.
						e.printStackTrace();
					}
					syncChanges();
				}
			};
			Thread t = new Thread(r);
			t.setName("rebel-fs-actionlist-" + projectName);
			t.setDaemon(true);
			t.start();
		}

		synchronized void addAction(ActionPair pair) {
			lastEventTime = System.currentTimeMillis();
			changes.add(pair);
		}

		/**
		 * Holding the lock keeps the disposed check and the append from interleaving with
		 * syncChanges, so no event is added after delivery.
		 */
		private synchronized boolean addIfActive(ActionPair pair) {
			if (isDisposed.get()) {
				return false;
			}
			addAction(pair);
			return true;
		}

		final synchronized void syncChanges() {
			if(!isDisposed.getAndSet(true)) {
				// The live list is passed on without copying. No further appends reach it, because
				// the flag set just before makes addIfActive refuse them. The listener runs while
				// this list's lock is held.
				listener.done(changes);
			}
		}
	}
}

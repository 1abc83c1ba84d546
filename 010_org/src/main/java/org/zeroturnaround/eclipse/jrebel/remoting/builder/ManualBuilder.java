/*
 * Runs one manual, whole-project upload to the remote server for a remoting project.
 * synchronizeProject takes a per-project build lock, may stamp a new session id, and refreshes the
 * workspace copy. It then drives a RemotingSyncPerformer through initSynchronization, fullBuild
 * and finishSynchronization in that order, and the finally block releases the lock whatever
 * happens.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.eclipse.jrebel.remoting.EclipseRemotingClient;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class ManualBuilder {

  private final IProject project;
  private final RemotingProject remotingProject;


  public ManualBuilder(RemotingProject project) {
    this.project = project.getProject();
    this.remotingProject = project;
  }

  /**
   * Returns true only when the lock was obtained, the project has a configuration, the transaction
   * began, and upload and commit finished without throwing. A held lock, a null configuration or a
   * failed begin give false. CoreException and RemotingException pass through unchanged; any other
   * exception, including the IOException from finishing, is wrapped in a RuntimeException.
   */
  public boolean synchronizeProject(IProgressMonitor monitor) throws InterruptedException, CoreException {
	  try {
		    if (ProjectLock.getProjectBuildLock(project)) {
		      try {
		        RemotingConsole.echo("[Project " + project.getName() + "] Starting manual synchronization ..");
		        
		        // read the remoting properties before starting the sync
		        try {
					// If either custom property parses as "true", the shared static session id is
					// replaced with "Eclipse " followed by a millisecond timestamp. Any failure
					// while reading these settings is swallowed, so the sync goes on without a new
					// session id.
					boolean enableExternalFolders = Boolean.parseBoolean(JRebelConfiguration
							.getDefault()
							.getCustomProperty(
								"rebel.remoting.enableExternalFolders"));
					boolean forceFullSync = Boolean.parseBoolean(JRebelConfiguration
							.getDefault()
							.getCustomProperty(
								"rebel.remoting.forceFullSync"));
					if (enableExternalFolders) {
						RemotingConsole.echo("rebel.remoting.enableExternalFolders is enabled");
					}
					RemotingConsole.trace("rebel.remoting.forceFullSync="+forceFullSync);
					if (enableExternalFolders || forceFullSync) {
						RemotingConsole.echo("remote server full sync is enabled");
						EclipseRemotingClient.sessionId =  "Eclipse " + new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
					}
				} catch (Exception e) {
					// ignore anything raised here
				}

		        // first refresh project
		        RemotingSyncPerformer.refreshProject(project, monitor);

		        Configuration conf = remotingProject.getConf();
		        // A missing configuration ends the run before a RemotingSyncPerformer is built,
		        // because its constructor would throw IllegalArgumentException. The finally block
		        // still releases the lock.
		        if (conf == null) {
		          return false;
		        }

		        RemotingSyncPerformer performer = new RemotingSyncPerformer(remotingProject);

		        // initialize synchronization
		        if (!performer.initSynchronization(monitor)) {
		          return false;
		        }
		        // manually build project
		        performer.fullBuild(project, monitor);
		        // finish synchronization
		        performer.finishSynchronization(monitor);
		      } finally {
		        ProjectLock.releaseProjectBuildLock(project);
		      }
		    } else {
		      RemotingConsole.echo("[" + project.getName() + "] Skipping synchronization because one is already in progress for the project");
		      return false;
		    }
		  } catch (CoreException ce) {
		    throw ce;
		  } catch (RemotingException re) {
		    throw re;
		  } catch (Exception e) {
		    throw new RuntimeException(e);
		  }
		  return true;
	}
}

/*
 * Runs one full synchronization of a project on request, separate from the builder. It takes the
 * project lock, parses the configuration, starts the transaction, visits every resource and
 * finishes the transaction. The lock is released in a finally block. The visitor uses the
 * performer field, so that field is assigned before the project is visited.
 */
package org.zeroturnaround.eclipse.remoting.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;
import org.zeroturnaround.eclipse.remoting.pusher.Configuration;
import org.zeroturnaround.eclipse.remoting.pusher.ConfigurationParser;

public class ManualBuilder {
  private final IProject project;
  /**
   * Replaced on each call and read by the inner visitor.
   */
  private SyncPerformer performer;
  
  public ManualBuilder(IProject project) {
    this.project = project;   
  }
  
  public void synchronizeProject(IProgressMonitor monitor) throws InterruptedException, CoreException {
    try {
      // If another synchronization holds the lock, nothing is done apart from the console message.
      if (SyncPerformer.canLockProject(project , monitor)) {
        try {
          JrConsole.echo("Starting manual synchronization for project: " + project.getName());
          Configuration conf = ConfigurationParser.parse(project);
          performer = new SyncPerformer(conf);
          // A false result means the configuration was null, the begin request failed, or cancel
          // came during the sync list push. In that case finishSynchronization is skipped, since
          // its upload queue exists only after a true result.
          if (performer.initSynchronization(monitor)) {    
            project.accept(new RemotingResourceVisitor());
            performer.finishSynchronization(monitor);
          }
        } finally {
          // Runs even when parsing or uploading throws, so a failed run does not leave the project
          // locked.
          SyncPerformer.releaseProjectLock(project);
        }
      } else {
        JrConsole.echo("Skipping synchronization because one is already in progress for project: " + project.getName());
      }
    } catch (CoreException ce) {
      // CoreException passes through unchanged. Every other exception, including
      // InterruptedException, is wrapped unchecked.
      throw ce;
    } catch (Exception e) {
      // Any other failure is rethrown unchecked
      throw new RuntimeException(e);
    }
  }
  
  class RemotingResourceVisitor implements IResourceVisitor {
    public boolean visit(IResource resource) {
      performer.pushResource(resource);
      // Returning true descends into children so every file of the project is reached.
      // pushResource ignores non-file resources.
      return true;
    }
  }
}

/*
 * Eclipse incremental builder that pushes project resources to a remote server through a
 * SyncPerformer. build takes the per-project lock, parses the configuration into a field and calls
 * synchronizeProject. That method starts the transaction, picks a full visit or a delta visit, and
 * then finishes the transaction. Both visitors share the performer field, which is created anew
 * for each synchronization.
 */
package org.zeroturnaround.eclipse.remoting.builder;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;
import org.zeroturnaround.eclipse.remoting.pusher.Configuration;
import org.zeroturnaround.eclipse.remoting.pusher.ConfigurationParser;

public class RemotingBuilder extends IncrementalProjectBuilder {
  
  public static final String BUILDER_ID = "org.zeroturnaround.eclipse.remoting.remotingBuilder";
  /**
   * Set on each build before synchronizeProject reads it. It can be null, in which case
   * initSynchronization returns false and nothing is pushed.
   */
  private Configuration conf;
  public static final String REMOTING_PROBLEM = "org.zeroturnaround.eclipse.remoting.rebelRemotingProblem";
  
  /**
   * Read by both visitor classes, so it is assigned before any visit starts.
   */
  private SyncPerformer performer;
  /**
   * (non-Javadoc)
   * @see org.eclipse.core.resources.IncrementalProjectBuilder#build(int, java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
   */
  protected IProject[] build(int kind, @SuppressWarnings("rawtypes") Map args, IProgressMonitor monitor) throws CoreException {
    try {
      IProject project = getProject();     
      
      if (SyncPerformer.canLockProject(project , monitor)) {
        try {
          JrConsole.echo("Starting synchronization for project: " + project.getName());
          conf = ConfigurationParser.parse(project);
        
          synchronizeProject(kind, monitor);
        
        } finally {
          // Releasing in finally keeps a failed build from blocking later builds and manual
          // synchronizations.
          SyncPerformer.releaseProjectLock(project);
        }
        
      } else {
        JrConsole.echo("Skipping synchronization because one is already in progress for project: " + project.getName());
      }
    } catch (CoreException ce) {
      // CoreException passes through unchanged, and every other exception is wrapped unchecked.
      throw ce;
    } catch (Exception e) {
      // Any other failure is rethrown unchecked
      throw new RuntimeException(e);
    }
    // Returning null asks Eclipse for no deltas of other projects.
    return null;
  }

  private void synchronizeProject(int kind, IProgressMonitor monitor) throws InterruptedException, CoreException {

    performer = new SyncPerformer(conf);
    // The visits and the finish run only after a successful start, because the upload queue is
    // created there.
    if (performer.initSynchronization(monitor)) {
      if (kind == FULL_BUILD) {
        fullBuild(monitor);
      } else {
        // With no delta available, all resources are pushed as in a full build.
        IResourceDelta delta = getDelta(getProject());
        if (delta == null) {
          fullBuild(monitor);
        } else {
          incrementalBuild(delta, monitor);
        }
      }
      performer.finishSynchronization(monitor);
    }
  }
  
  
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.internal.events.InternalBuilder#fullBuild(org.eclipse.core.runtime.IProgressMonitor)
   */
  protected void fullBuild(final IProgressMonitor monitor) throws CoreException {
    getProject().accept(new RemotingResourceVisitor());
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.core.internal.events.InternalBuilder#incrementalBuild(org.eclipse.core.resources .IResourceDelta,
   *      org.eclipse.core.runtime.IProgressMonitor)
   */
  protected void incrementalBuild(IResourceDelta delta, IProgressMonitor monitor) throws CoreException {
    delta.accept(new RemotingDeltaVisitor());
  }

  class RemotingDeltaVisitor implements IResourceDeltaVisitor {
    public boolean visit(IResourceDelta delta) throws CoreException {
      IResource resource = delta.getResource();
      // Added, removed and changed resources are all handed to pushResource. Any other delta kind
      // is skipped, but its children are still visited.
      switch (delta.getKind()) {
      case IResourceDelta.ADDED:
        performer.pushResource(resource);
        break;
      case IResourceDelta.REMOVED:
        performer.pushResource(resource);
        break;
      case IResourceDelta.CHANGED:
        performer.pushResource(resource);
        break;
      default:
        break;
      }
      // return true to continue visiting children.
      return true;
    }
  }

  class RemotingResourceVisitor implements IResourceVisitor {
    public boolean visit(IResource resource) {
      // Every resource goes to pushResource, which keeps only files with upload data.
      performer.pushResource(resource);
      // return true to continue visiting children.
      return true;
    }
  }

  public void registerFail(IFile file, String desc) {
    // Logs the file's project-relative path with the given description as an error on the console.
    JrConsole.error(file.getProjectRelativePath() + " failed to be uploaded: " + desc);
  }
}

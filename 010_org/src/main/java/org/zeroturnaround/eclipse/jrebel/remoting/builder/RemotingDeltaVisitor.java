/*
 * Turns the file entries of an Eclipse resource delta into sync operations queued on a remoting
 * Project. ADDED maps to fileAdded, REMOVED to fileDeleted and CHANGED to fileModified. Folders
 * and projects are never queued, but visit always returns true so their children are still walked.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.net.OpType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;

/**
 * Resource delta visitor used to merge changes detected by eclipse with the remoting system.
 * 
 *
 */
class RemotingDeltaVisitor implements IResourceDeltaVisitor {
  private final Project remotingProject;

  public RemotingDeltaVisitor(Project remotingProject) {
    this.remotingProject = remotingProject;
  }

  public boolean visit(IResourceDelta delta) throws CoreException {
    IResource resource = delta.getResource();
    // consider any changes in files
    if(IResource.FILE == resource.getType()) {
      // Other delta kinds fall through the switch without queueing anything.
      switch (delta.getKind()) {
        case IResourceDelta.ADDED: {
          RemotingConsole.trace("RemotingDeltaVisitor ADDED " + resource.getName());
          // A file that no longer exists by the time of the visit is skipped for adds and changes.
          if(resource.exists())
            remotingProject.addFilesForSync(new EclipseSource((IFile)resource), OpType.fileAdded);
          break;
        }
        case IResourceDelta.REMOVED: {
          RemotingConsole.trace("RemotingDeltaVisitor REMOVED " + resource.getName());
          // No existence check here, because a removed file is expected to be gone already.
          remotingProject.addFilesForSync(new EclipseSource((IFile)resource), OpType.fileDeleted);
          break;
        }
        case IResourceDelta.CHANGED: {
          RemotingConsole.trace("RemotingDeltaVisitor CHANGED " + resource.getName());
          //we consider modified content
          if(resource.exists())
            remotingProject.addFilesForSync(new EclipseSource((IFile)resource), OpType.fileModified);
          break;
        }
      }
    }
    //return true to continue visiting children.
    return true;
  }

}

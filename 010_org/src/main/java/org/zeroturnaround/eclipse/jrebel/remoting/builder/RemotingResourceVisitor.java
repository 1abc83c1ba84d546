/*
 * Walks every resource under a project and queues each existing file on the remoting Project as
 * fileModified, whether or not it changed. This is how a full build resends the whole project.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.builder;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.net.OpType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;

/**
 * Resource visitor which goes through all resources under a project
 * and adds files to remoting process.
 * 
 *
 */
class RemotingResourceVisitor implements IResourceVisitor {
  private final Project remotingProject;

  public RemotingResourceVisitor(Project remotingProject) {
    this.remotingProject = remotingProject;
  }

  public boolean visit(IResource resource) {
    if(IResource.FILE == resource.getType() && resource.exists()) {
      RemotingConsole.trace("RemotingResourceVisitor DETECTED " + resource.getFullPath());
      remotingProject.addFilesForSync(new EclipseSource((IFile)resource), OpType.fileModified);
    }
    // Files that are visited but missing are only traced, never queued.
    if(IResource.FILE == resource.getType() && !resource.exists()) {
      RemotingConsole.trace("RemotingResourceVisitor NON-EXISTING " + resource.getFullPath());
    }
    // Returning true keeps descending into folders.
    return true;
  }
}

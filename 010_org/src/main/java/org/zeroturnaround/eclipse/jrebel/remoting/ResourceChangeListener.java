/*
 * Reacts to workspace resource change events by walking each delta tree and passing what it finds
 * to the shared FileEventProcessorManager. A visitor checks every delta node. A content change to
 * a configuration file inside a Java source folder notifies the manager. A closed or removed
 * project has its processor disposed. A newly opened remoting project gets migrations and then a
 * new processor. An added, eligible project for which ProjectHelper.hasRebelRemoteXml holds gets
 * remoting and JRebel enablement switched on. Per-file modification stamps, held by each listener
 * instance, stop repeat notifications for the same file version.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.fsobserver.FSController;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.FileEventProcessorManager;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ResourceChangeListener implements IResourceChangeListener {

  private static final Log log = Log.getInstance(ResourceChangeListener.class);
  
  /**
   * Last modification stamp that triggered a notification, per configuration file; entries are
   * added or overwritten but never removed.
   */
  private Map<IFile, Long> resourceFileModificationStamps = new HashMap<IFile, Long>();

  public void resourceChanged(IResourceChangeEvent event) {
    final IResourceDelta delta = event.getDelta();
    
    // Some event types carry no delta, and then there is nothing to visit.
    if (event == null || delta == null) return;
    
    try {
      delta.accept(new IResourceDeltaVisitor() {
        public boolean visit(IResourceDelta delta) throws CoreException {
          
          final IResource resource = delta.getResource();
          
          // Only file content changes under a Java source folder count; other kinds or flags on a
          // configuration file are ignored.
          if(IResource.FILE == resource.getType() && FSController.isConfigurationFile(resource.getName()) 
              && isChangedSourceFile(delta)) {
             onRemotingConfigurationFileChanged((IFile)resource);
          }
          
          if(resource.getType() == IResource.PROJECT && (isClosedProject(delta) || isDeletedProject(delta))) {
            FileEventProcessorManager.getInstance().dispose((IProject)resource);
          }
          
          // IResource type constants are distinct bits, so this mask test matches only projects;
          // together with the OPEN flag check it catches a project that has just been opened.
          if(((resource.getType() & IResource.PROJECT) != 0) && delta.getKind() == IResourceDelta.CHANGED) {
            IProject project = (IProject)resource;
            if (isOpenedProject(delta)) {
              projectOpened(project);
            }  
          }
          
          // Returning false in this branch stops the visitor from descending into the added
          // project's children.
          if(delta.getKind() == IResourceDelta.ADDED && resource.getType() == IResource.PROJECT) {
            IProject addedProject = resource.getProject();
            log.debug("project {} added. is open={}", addedProject.getName(), addedProject.isOpen());
            ProjectHelper.checkNatures(resource.getProject());

            if (!ProjectHelper.isEligibleForJRebel(resource.getProject())) {
                log.debug("project is not eligible for JRebel");
              return false;
            }

            if (ProjectHelper.hasRebelRemoteXml(resource.getProject())) {
              log.debug("added project which has remote.xml " + resource.getProject().getName());
              if (ProjectHelper.isJRebelProject(resource.getProject())) {
                // A project that is already enabled needs no enablement, so its children are
                // skipped as well.
                return false;
              }
              if (ProjectHelper.isJRebelRemotingProject(resource.getProject())) {
                return false;
              }
              try {
                RebelRemotingProvider rrp = new RebelRemotingProvider();
                // Remoting is enabled before JRebel; a CoreException from either is only logged,
                // and the visit still returns true.
                rrp.updateRemotingEnablement(resource.getProject(), true, null);
                JRebelProject.updateJRebelEnablement(resource.getProject(), true, null, null);
              } catch (CoreException e) {
                log.error(e);
              }
            }
          }
          return true;
        }
      });
    } catch (CoreException e) {
      // An exception thrown inside the visitor ends the rest of the traversal for this event.
      log.error(e);
    }
  }

  protected void onRemotingConfigurationFileChanged(IFile resource) {
    log.debug("conf file {} changed for project {}", resource, resource.getProject());
    Long modificationStamp = resource.getModificationStamp();
    
    // On the first sighting get returns null and equals is false, so the manager is notified. With
    // stamp 5 stored, a later delta with stamp 5 is ignored, while stamp 6 notifies again.
    if(modificationStamp.equals(resourceFileModificationStamps.get(resource)))
      return;
    
    FileEventProcessorManager.getInstance().confChangedForProject(resource.getProject());
    resourceFileModificationStamps.put(resource, modificationStamp);
  }
  
  private void projectOpened(IProject project) {
    log.debug("project opened {}", project.getName());
    // Migrations run before the processor is created; projects that are not remoting projects are
    // left alone.
    if(ProjectHelper.isJRebelRemotingProject(project)) {
      RemotingProject p = new RemotingProject(project);
      p.doMigrations();
      FileEventProcessorManager.getInstance().createProcessor(project);
    }
  }
  
  private static boolean isChangedSourceFile(IResourceDelta delta) {
    IResource resource = delta.getResource();
    
    // The flags must include CONTENT, so a delta that also carries another flag (for example
    // CONTENT together with MARKERS) is still counted as a changed file.
    if(delta.getKind() == IResourceDelta.CHANGED && delta.getResource().getType() == IResource.FILE && (delta.getFlags() & IResourceDelta.CONTENT) != 0) {
      try {
        // Projects without the Java nature give null here, so the result is false.
        final IJavaProject javaProject = resource.getProject().hasNature(JavaCore.NATURE_ID) ? JavaCore.create(resource.getProject()) : null;
        if (javaProject != null) {
          for (final IClasspathEntry cp : javaProject.getResolvedClasspath(true)) {
            if (cp.getEntryKind() == IClasspathEntry.CPE_SOURCE && cp.getPath() != null) {
              log.trace("resource={} source folder={}", resource.getFullPath(), cp.getPath());
              // Example: source folder /p/src is a prefix of /p/src/a.xml, giving true, but not of
              // /p/a.xml.
              if (cp.getPath().isPrefixOf(resource.getFullPath())) {
                return true;
              }
            }
          }
        }      
      } catch (CoreException e) {
        // If the classpath cannot be read, the file is treated as unchanged.
        return false;
      }
    }
    return false;
  }
  
  private static boolean isDeletedProject(IResourceDelta delta) {
    // Any REMOVED delta counts, whatever its flags.
    if (delta.getKind() == IResourceDelta.REMOVED)
      return true;
    return false;
  }
  
  private static boolean isClosedProject(IResourceDelta delta) {
    // The OPEN flag only says that the open state changed; the current closed state tells a close
    // apart from an open.
    if (!delta.getResource().getProject().isOpen() && ((delta.getFlags() & IResourceDelta.OPEN) != 0)) {
      return true;
    }
    return false;
  }
  
  private static boolean isOpenedProject(IResourceDelta delta) {
    if (delta.getResource().getProject().isOpen() && ((delta.getFlags() & IResourceDelta.OPEN) != 0)) {
      return true;
    }
    return false;
  }
}

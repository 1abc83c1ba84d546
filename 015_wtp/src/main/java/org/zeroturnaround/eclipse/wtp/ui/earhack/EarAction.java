/*
 * Offers an action only for an open EAR project that lacks the Java nature. Before the superclass
 * toggle runs, it logs the project's component structure for debugging. It also stores the source
 * path of the resource tagged "defaultRootSource" as a persistent project property. Enablement is
 * recomputed whenever the selection or active part changes, and always after the superclass has
 * handled that event.
 */
package org.zeroturnaround.eclipse.wtp.ui.earhack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.internal.ComponentResource;
import org.eclipse.wst.common.componentcore.internal.StructureEdit;
import org.eclipse.wst.common.componentcore.internal.WorkbenchComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ToggleRemotingNatureAction;
import org.zeroturnaround.jrebel.client.logger.Log;

@SuppressWarnings("restriction")
public class EarAction extends ToggleRemotingNatureAction {

  private static final Log log = Log.getInstance( EarAction.class );

  @Override
  public void selectionChanged( IAction action, ISelection selection ) {
    // The superclass runs first, then enablement is recomputed from the project that
    // getSelectedProject reports.
    super.selectionChanged( action, selection );
    updateAction( action );
  }

  /**
   * Enables the action on the first module whose type id is "jst.ear" and returns at once. Every
   * other path ends in disabling, including a null, closed or Java project, a project with no EAR
   * module, and an exception from hasNature or getModules.
   */
  protected void updateAction( IAction action ) {
    IProject project = getSelectedProject();
    try {
      if ( project != null && project.isOpen() && !project.hasNature( "org.eclipse.jdt.core.javanature" ) ) {
        for ( IModule m : ServerUtil.getModules( project ) ) {
          if ( "jst.ear".equals( m.getModuleType().getId() ) ) {
            action.setEnabled( true );
            return;
          }
        }
      }
    }
    catch ( Exception e ) {
      log.error( e );
    }
    action.setEnabled( false );
  }

  @Override
  public void setActivePart( IAction action, IWorkbenchPart targetPart ) {
    super.setActivePart( action, targetPart );
    updateAction( action );
  }

  @Override
  protected void toggleNature( IProject project ) {
    log.debug( "execute EarAction for {}", project );
    // Logging and saving happen before the superclass toggle, so the deployment path property is
    // already set when the toggle runs.
    printDeploymentInfo( project );
    saveDeploymentInfoForSession( project );
    super.toggleNature( project );
  }

  /**
   * Writes debug output only: archive names of references, referencing components, and each
   * component resource with its source path.
   */
  private void printDeploymentInfo( IProject project ) {
    log.debug( "printDeploymentInfo " + project );
    try {
      IVirtualComponent ivc = ComponentCore.createComponent( project );
      IVirtualReference[] references = ivc.getReferences();
      log.debug( "ref count " + references.length );
      for ( int i = 0; i < references.length; i++ ) {
        log.debug( i + " = " + references[i].getArchiveName() );
      }
      IVirtualComponent[] refComponents = ivc.getReferencingComponents();
      log.debug( "refComponents count " + refComponents.length );
      for ( int i = 0; i < refComponents.length; i++ ) {
        log.debug( i + " = " + refComponents[i] );
        log.debug( i + " = " + refComponents[i].getDeployedName() );
        log.debug( i + " = " + refComponents[i].getName() );
      }
      // A read-only structure edit is taken and disposed in finally, so it is released even when a
      // cast or lookup throws.
      StructureEdit structureEdit = StructureEdit.getStructureEditForRead( project );
      try {
      WorkbenchComponent component = structureEdit.getComponent();
      Object[] arr = component.getResources().toArray();
      log.debug( "ComponentResource count " + arr.length );
      for ( int i = 0; i < arr.length; i++ ) {
        ComponentResource resource = (ComponentResource) arr[i];
        log.debug( i + " sourcePath = " + resource.getSourcePath() );
        log.debug( i + " = " + resource );
      }
      }
      finally {
        structureEdit.dispose();
      }
    }
    catch ( Exception e ) {
      // Failures are logged and swallowed, so a logging problem never prevents the toggle.
      log.error( e );
    }
  }

  private void saveDeploymentInfoForSession( IProject project ) {
    try {
      // getTag is looked up by reflection; when ComponentResource has no such method, the lookup
      // yields null and no property is written.
      Method getTagMethod = getGetTagMethod();
      log.debug( "usesTag " + (getTagMethod != null) );
      if ( getTagMethod != null ) {
        StructureEdit structureEdit = StructureEdit.getStructureEditForRead( project );
        try {
        WorkbenchComponent component = structureEdit.getComponent();
        Object[] arr = component.getResources().toArray();
        for ( int i = 0; i < arr.length; i++ ) {
          ComponentResource resource = (ComponentResource) arr[i];
          String tag = getTag( getTagMethod, resource );
          log.debug( i + " tag = " + tag );
          if ( "defaultRootSource".equals( tag ) ) {
            // Each matching resource overwrites the property, so when several carry
            // "defaultRootSource" the last one in resource order is kept.
            project.setPersistentProperty( RebelXmlGenerator.DEPLOYMENT_PATH_QUALIFIER, resource.getSourcePath().toPortableString() );
          }
        }
        }
        finally {
          structureEdit.dispose();
        }
      }
    }
    catch ( Exception e ) {
      // Failure here is logged at info level and the toggle still proceeds.
      log.info( "Got exception while saving deployment info", e );
    }
  }

  /**
   * Returns null on any invocation failure; null never equals "defaultRootSource", so that
   * resource is skipped.
   */
  private String getTag( Method tag, ComponentResource resource ) {
    try {
      return (String) tag.invoke( resource );
    }
    catch ( IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
      log.error( "Got exception: {}", e.getMessage() );
    }
    return null;
  }

  private Method getGetTagMethod() {
    try {
      return ComponentResource.class.getMethod( "getTag" );
    }
    catch ( Exception e ) {
      log.error( "Got exception: {}", e.getMessage() );
    }
    return null;
  }
}

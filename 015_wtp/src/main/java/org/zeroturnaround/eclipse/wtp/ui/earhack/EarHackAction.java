/*
 * Asks the user whether to enable JRebel for an open EAR project that lacks the Java nature. On
 * confirmation, it adds that nature and then turns JRebel enablement on. The selection from
 * selectionChanged is kept in a field, and both run and updateAction derive the project from it.
 * Enablement follows the same EAR module test as the remoting toggle action.
 */
package org.zeroturnaround.eclipse.wtp.ui.earhack;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectNatureUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EarHackAction implements IObjectActionDelegate {

  private static final Log log = Log.getInstance( EarHackAction.class );

  /**
   * Last selection seen; null until selectionChanged is first called.
   */
  private ISelection selection;

  public void run( IAction action ) {
    IProject project = getSelectedProject();
    if ( project != null && project.isOpen() ) {
      try {
        boolean isJava = project.hasNature( "org.eclipse.jdt.core.javanature" );
        if ( !isJava ) {
          // Display.getCurrent() is null off the UI thread; the resulting exception is caught and
          // logged below.
          Shell shell = Display.getCurrent().getActiveShell();
          String title = "Enable JRebel for EAR Project?";
          StringBuilder message = new StringBuilder();
          message.append( "The EAR Project '" ).append( project.getName() ).append( "' is not currently a Java project.\n\n" );
          message.append( "To enable JRebel, the Java nature needs to be added. " );
          message.append( "You also need to modify the Java build path appropriately to make resource folders Java source folders (e.g. APP-INF/classes).\n\n" );
          message.append( "Enable JRebel for this EAR Project?" );
          boolean ok = MessageDialog.openConfirm( shell, title, message.toString() );
          if ( ok ) {
            // The Java nature is added before enablement is updated, both with a null progress
            // monitor, so no progress is reported.
            addJavaNatureTo( project, new NullProgressMonitor() );
            JRebelProject.updateJRebelEnablement( project, true, new NullProgressMonitor() );
          }
        }
      }
      catch ( Exception e ) {
        // Any failure, such as hasNature on a project that closed meanwhile, is only logged as a
        // warning, and no message reaches the user.
        log.warn( e );
      }
    }
  }

  private static void addJavaNatureTo( IProject project, IProgressMonitor monitor ) {
    ProjectNatureUtil.addNatureTo( project, monitor, "org.eclipse.jdt.core.javanature" );
  }

  public void selectionChanged( IAction action, ISelection selection ) {
    this.selection = selection;
    updateAction( action );
  }

  /**
   * Same rule as the toggle action: enabled only for an open, non-Java project with a "jst.ear"
   * module, and disabled otherwise or on exception.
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

  /**
   * The part itself is ignored; enablement is recomputed from the stored selection.
   */
  public void setActivePart( IAction action, IWorkbenchPart targetPart ) {
    updateAction( action );
  }

  private IProject getSelectedProject() {
    return RebelXmlGenerator.getProjectFromSelection( selection );
  }
}

/*
 * Switches a project's enablement on or off from the UI and runs an optional callback once the
 * change succeeds. updateEnablement is the entry point. Enabling runs directly on the calling
 * thread. Disabling opens a modal ProgressMonitorDialog, whose runnable calls disableRunInUI with
 * the dialog as context. disableRunInUI then hands the update to the workbench progress service
 * under a workspace build rule. Any CoreException from the update is logged through RebelLog, not
 * rethrown.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.nature.JRebelProject;

public class JRebelEnablementMonitor {
  /**
   * Parent shell for the progress dialog, also passed on to the disabling update.
   */
  private final Shell shell;

  public JRebelEnablementMonitor(Shell shell) {
    this.shell = shell;
  }

  public void disableRunInUI(final IProject project, final boolean enabled, final Runnable postChange, final IRunnableContext context) throws InvocationTargetException, InterruptedException {
    IRunnableWithProgress runnable = new IRunnableWithProgress() {
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
          monitor.beginTask("Disabling JRebel", IProgressMonitor.UNKNOWN);
          JRebelProject.updateJRebelEnablement(project, false, shell, monitor);

          // The callback is skipped when the update throws, because control jumps straight to the
          // catch.
          if (postChange != null) {
            postChange.run();
          }
        } catch (CoreException e) {
          RebelLog.log(e);
        } finally {
          // done() sits in finally so the monitor is closed even when the update fails.
          monitor.done();
        }
      }
    };
    IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace().getRuleFactory();
    // The runnable is run under the workspace build rule rather than with no rule.
    ISchedulingRule rule = ruleFactory.buildRule();

    PlatformUI.getWorkbench().getProgressService().runInUI(context, runnable, rule);
  }

  public void updateEnablement(final IProject project, final boolean enabled, final Runnable postChange) {
    if (enabled) {
      try {
        // Null shell and monitor mean enabling shows no progress.
        JRebelProject.updateJRebelEnablement(project, enabled, null, null);
        if (postChange != null) {
          postChange.run();
        }
      } catch (CoreException e) {
        RebelLog.log(e);
      }
    } else { // disabling: show a progress dialog
      final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
      dialog.setOpenOnRun(true);
      try {
        // fork false and cancelable false run the runnable on the UI thread with no cancel button.
        dialog.run(false, false, new IRunnableWithProgress() {
          public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            disableRunInUI(project, enabled, postChange, dialog);
          }
        });
      } catch (InvocationTargetException e) {
        RebelLog.log(e);
      } catch (InterruptedException e) {
        RebelLog.log(e);
      }
    }
  }
}

/*
 * Lets the user pick a folder and searches it for server installations in a cancelable progress
 * dialog. The search runs on a worker thread and skips roots already known to the config center.
 * Each find is appended with its domains to the provider's loadedServers, and the table stores and
 * refreshes them on the UI thread. After the dialog closes, a message reports a search that
 * finished with nothing found.
 */
package org.zeroturnaround.eclipse.servers.ui.configcenter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

import com.talnolio.serversetup.ide.search.ContainerSearcher;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.model.Domains;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.config.extension.ConfigCenterServersTabProviders;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;

public class ContainerSearchUI {

  private static final RebelLog log = RebelLog.getInstance(ContainerSearchUI.class);

  public static void openSearch(final Shell shell, final ExternalServerLaunchablesProvider provider, final ExternalServersTab table) {
    DirectoryDialog dialog = createDirDialog(shell);
    final String path = dialog.open();
    // Null means the directory dialog was dismissed, so no search starts.
    if (path == null) {
      return;
    }
    search(shell, provider, table, path);
  }

  /**
   * Searches the folder on a worker thread and adds what is found to the provider and the table;
   * tells the user when a finished search found nothing.
   */
  public static void search(final Shell shell, final ExternalServerLaunchablesProvider provider, final ExternalServersTab table, final String path) {
    // An array lets the anonymous runnable pass its result back; it is read only after the
    // blocking run call returns.
    final boolean[] noneFound = new boolean[1];
    IRunnableWithProgress r = new IRunnableWithProgress() {

      public void run(IProgressMonitor monitor) {
        // total amount of work is unknown
        monitor.beginTask("Searching for known servers", -1);

        // Excluding known roots keeps servers already listed from being found again.
        Set<File> exclude = ConfigCenterServersTabProviders.getAllKnownContainerRoots();
        List<ContainerInfo> found = new ContainerSearcher().searchFolderForServers(new File(path), exclude,
            EclipseJRebelClientAdapter.wrapMonitor(monitor));

        for (ContainerInfo info : found) {
          List<Domain> domains = Domains.getDomains(info);
          // loadedServers must already hold a list, which getLaunchables sets.
          provider.loadedServers.add(new ServerWithDomains(info, domains));
        }

        // A canceled search is not reported as empty, so the message appears only for a search
        // that ran to the end.
        noneFound[0] = found.isEmpty() && !monitor.isCanceled();
        if (!found.isEmpty()) {
          // The table must be updated on the display thread, and syncExec waits so storing
          // finishes before the task ends.
          shell.getDisplay().syncExec(new Runnable() {

            public void run() {
              table.storeAndUpdateServers();
            }
          });
        }

        monitor.done();
      }
    };

    try {
      // Rebuilds the cancel button with the Stop label while keeping the arrow cursor and the
      // dialog's enabled state.
      ProgressMonitorDialog progress = new ProgressMonitorDialog(shell) {

        @Override
        protected void createCancelButton(Composite parent) {
          cancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.STOP_LABEL, true);
          if (arrowCursor == null) {
            arrowCursor = new Cursor(cancel.getDisplay(), SWT.CURSOR_ARROW);
          }
          cancel.setCursor(arrowCursor);
          setOperationCancelButtonEnabled(enableCancelButton);
        }
      };
      // The first true runs the search off the UI thread and the second allows canceling; the call
      // returns once the search ends.
      progress.run(true, true, r);
    } catch (InvocationTargetException e) {
      // A failed search is only logged. If the error came before noneFound was set, it stays false
      // and no message appears.
      log.error(e);
    } catch (InterruptedException e) {
     // cancelation, do nothing
    }
    if (noneFound[0]) {
      MessageDialog.openInformation(shell, "Search for Servers", "No server found in " + path + ".");
    }
  }

  private static DirectoryDialog createDirDialog(Shell shell) {
    DirectoryDialog fileDialog = new DirectoryDialog(shell);
    fileDialog.setText("Directory Selection");
    fileDialog.setMessage("Select a directory to search in:");
    return fileDialog;
  }

}

/*
 * Shows, on the last wizard step, the file changes that enabling the selected domains would make,
 * and lets the user inspect them and choose backups before finishing. Each time the page is
 * entered, onEnterPage computes the changes in a forked, cancelable progress run and drops
 * removals of files that are already absent. It then stores the list in the wizard's shared
 * changes field and applies the backup checkbox to it. The table reads that same list through
 * ContentProvider, which only answers for the identical list object, and leaving the page clears
 * the field so the wizard can no longer finish.
 */
package org.zeroturnaround.eclipse.servers.ui.wizard;

import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;
import org.zeroturnaround.eclipse.servers.ServerUpdater;
import org.zeroturnaround.eclipse.util.DiffHelper;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Widgets are built once in createControl and refilled on every visit; lblNb and txtLaunchScript
 * are hidden unless a new executable file is among the changes.
 */
public class ConfirmChangesWizardPage extends ExternalServerWizardPage {
  private static final RebelLog log = RebelLog.getInstance(ConfirmChangesWizardPage.class);
  private Table table;
  private TableViewer tableViewer;
  private Label lblNb;
  private Text txtLaunchScript;
  private Button btnMakeBackups;

  /**
   * Checks run in the order new, removal, backup, so a change flagged both new and backup shows
   * "+", and a change matching none of them is shown as "M".
   */
  private class ChangeTypeLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
      ChangedFile file = (ChangedFile) element;
      if (file.isNew()) {
        return "+";
      }
      else if (file.isRemoval()) {
        return "-";
      }
      else if (file.isBackup()) {
        return "B";
      }
      else {
        return "M";
      }
    }

    /**
     * Uses the same precedence as getText, so the tooltip matches the code shown in the cell.
     */
    @Override
    public String getToolTipText(Object element) {
      ChangedFile file = (ChangedFile) element;
      if (file.isNew()) {
        return "File will be added";
      }
      else if (file.isRemoval()) {
        return "File will be removed";
      }
      else if (file.isBackup()) {
        return "Backup of original file";
      }
      else {
        return "File will be modified";
      }
    }

    /**
     * Asks the tooltip support to use the platform's own tooltip instead of a custom one.
     */
    public boolean useNativeToolTip(Object object) {
      return true;
    }
  }

  private class TableLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
      ChangedFile file = (ChangedFile) element;
      // Shown relative to the server root, as the column header's tooltip states.
      String path = getWizard().getServerRootRelativePath(getAffectedFile(file));
      return path;
    }

    @Override
    public String getToolTipText(Object element) {
      ChangedFile file = (ChangedFile) element;
      return getAffectedFile(file).getAbsolutePath() + "\nDouble click to see diff";
    }

    public boolean useNativeToolTip(Object object) {
      return true;
    }

    /**
     * Prefers the destination file and falls back to the source when a change has no destination.
     */
    private File getAffectedFile(ChangedFile change) {
      return change.getDestinationFile() != null ? change.getDestinationFile() : change.getSourceFile();
    }
  }

  private class ContentProvider implements IStructuredContentProvider {
    public Object[] getElements(Object inputElement) {
      List<ChangedFile> changes = getWizard().changes;
      // Identity check: rows come only when the viewer's input is the exact list object held by
      // the wizard, so any other list, such as the empty local one after a failure, yields no
      // rows.
      return (inputElement == changes) ? changes.toArray(new Object[changes.size()]) : new Object[0];
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

  }

  /**
   * Create the wizard page.
   */
  public ConfirmChangesWizardPage() {
    super("wizardPage");
    setImageDescriptor(ImageDescriptor.createFromImage(SwtTools.increaseImage(Display.getDefault(), ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_78x78.png"), 5)));
    setTitle("Confirm Changes to External Server");
    setDescription("Note the changes below and click Finish to save.\r\nYou may need to start the server via a new script file.");
  }

  /**
   * Create contents of the wizard page.
   */
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    // setControl must get the top composite so the wizard can show and hide this page.
    setControl(container);
    container.setLayout(new GridLayout(2, false));

    Composite tableContainer = new Composite(container, SWT.NONE);
    // Spans both grid columns and takes all spare space, leaving the checkbox and launch-script
    // row below it.
    tableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    TableColumnLayout columnLayout = new TableColumnLayout();
    // TableColumnLayout needs the table to be the only child of its composite, which is why the
    // table gets its own container.
    tableContainer.setLayout(columnLayout);

    tableViewer = new TableViewer(tableContainer, SWT.BORDER | SWT.FULL_SELECTION);
    // Opening a row (double click or Enter) shows a diff of that change against the server root.
    tableViewer.addOpenListener(new IOpenListener() {
      public void open(OpenEvent event) {
        IStructuredSelection sel = (IStructuredSelection)event.getSelection();
        if (sel.getFirstElement() instanceof ChangedFile) {
          DiffHelper.showDiff((ChangedFile) sel.getFirstElement(), getWizard().getServerRoot());
        }
      }
    });
    table = tableViewer.getTable();
    table.setHeaderVisible(true);

    TableViewerColumn colChange = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn columnChange = colChange.getColumn();
    columnChange.setWidth(26);
    columnChange.setToolTipText("+ for additions\n- for removals\nM for modified\nB for backup");
    colChange.setLabelProvider(new ChangeTypeLabelProvider());

    TableViewerColumn colFile = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn columnFile = colFile.getColumn();
    columnFile.setWidth(500);
    columnFile.setText("Changes to Perform");
    columnFile.setToolTipText("Relative paths are relative to server root\nDouble click row to see diff");
    colFile.setLabelProvider(new TableLabelProvider());

    // The code column keeps at least 26 pixels and cannot be resized; the path column takes 99 of
    // 100 parts of spare width with a 100-pixel minimum.
    columnLayout.setColumnData(columnChange, new ColumnWeightData(1, 26, false));
    columnLayout.setColumnData(columnFile, new ColumnWeightData(99, 100, true));

    // Without this, the label providers' getToolTipText results would not be shown per cell.
    ColumnViewerToolTipSupport.enableFor(tableViewer);

    btnMakeBackups = new Button(container, SWT.CHECK);
    // Toggling re-applies backups to the wizard's list and then sets the same list as input again,
    // so the rows reflect the list after setBackups.
    btnMakeBackups.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getWizard().setBackups(btnMakeBackups.getSelection());
        tableViewer.setInput(getWizard().changes);
      }
    });
    // Backups default to on; onEnterPage reads this state when it builds the list, so the default
    // takes effect without a click.
    btnMakeBackups.setSelection(true);
    btnMakeBackups.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    btnMakeBackups.setText("&Make backups of changed files");
    
    lblNb = new Label(container, SWT.NONE);
    lblNb.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    lblNb.setText("NB! Launch Server using");
    
    txtLaunchScript = new Text(container, SWT.NONE);
    txtLaunchScript.setEditable(false);
    txtLaunchScript.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
    txtLaunchScript.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    txtLaunchScript.setText("<new launch script>");

    // Attached last; no input is set until onEnterPage runs.
    tableViewer.setContentProvider(new ContentProvider());
  }

  @Override
  protected void onEnterPage() {
    final boolean[] complete = { true };

    // Stays empty if preparation fails, so the table then shows no rows.
    List<ChangedFile> changes = new ArrayList<ChangedFile>();
    try {
      final List<ChangedFile> originalChanges = new ArrayList<ChangedFile>();
      // Runs forked off the UI thread and cancelable; the worker fills originalChanges, which is
      // read only after run returns.
      getContainer().run(true, true, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          monitor.beginTask("Preparing changes", IProgressMonitor.UNKNOWN);
          try {
            AbstractModifier mod = getWizard().modifier;
            ProgressMonitor mon = EclipseJRebelClientAdapter.wrapMonitor(monitor);
            // Computes the changes for the wizard's domains and the selected subset, using the
            // wizard's modifier and an adapter around the Eclipse progress monitor.
            originalChanges.addAll(ServerUpdater.setJRebelEnabled(getWizard().getDomains(), getWizard().selectedDomains, mod, mon));
          }
          catch (IOException e) {
            // the message is set on the UI thread, by the catch below
            throw new InvocationTargetException(e, e.getMessage());
          }
        }
      });

      for (ChangedFile changedFile : originalChanges) {
        // Example: a removal whose source file is already gone from disk is skipped, so the table
        // never lists deleting a nonexistent file; every other change is kept in order.
        if (changedFile.isRemoval() && ! changedFile.getSourceFile().exists()) {
          // getting rid of the removal of files that didn't exist anyway
          // if the file didn't exist, then not changing anything is better 
        }
        else {
          changes.add(changedFile);          
        }
      }

      // Publishing the list is what enables Finish, since canFinish only checks that changes is
      // non-null.
      getWizard().changes = changes;
      // Must follow the assignment above because setBackups works on the wizard's changes field.
      getWizard().setBackups(btnMakeBackups.getSelection());
    } catch (InvocationTargetException e) {
      // An IOException from the worker arrives wrapped here with its message copied in; it is
      // logged and shown as the page's error message.
      log.error(e);
      setMessage(e.getMessage(), IMessageProvider.ERROR);
      complete[0] = false;
    } catch (InterruptedException e) {
      // Thrown by the progress run when the user cancels; handled like a failure.
      log.error(e);
      setMessage(e.getMessage(), IMessageProvider.ERROR);
      complete[0] = false;
    }

    // Set even after a failure so rows left over from an earlier visit are cleared.
    tableViewer.setInput(changes);
    
    // find out if we need to say where a new launch script has been generated
    File newLaunchScript = null;
    // Only the first change that is both executable and new counts; its destination path is shown
    // as the script to start the server with.
    for (ChangedFile changedFile : changes) {
      if (changedFile.isExecutable() && changedFile.isNew()) {
        newLaunchScript = changedFile.getDestinationFile();
        break;
      }
    }
    
    boolean hasNewLaunchScript = newLaunchScript != null;
    // Both widgets are hidden when no such file exists, for example when only existing files are
    // modified.
    lblNb.setVisible(hasNewLaunchScript);
    txtLaunchScript.setVisible(hasNewLaunchScript);
    if (hasNewLaunchScript) {
      txtLaunchScript.setText(newLaunchScript.getAbsolutePath());
    }
  }

  @Override
  protected void onLeavePage() {
    // Clearing the shared list disables Finish while other pages are shown; the next visit
    // recomputes it.
    getWizard().changes = null;
  }
}

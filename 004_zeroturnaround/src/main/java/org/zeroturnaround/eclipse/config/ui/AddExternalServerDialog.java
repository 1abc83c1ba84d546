/*
 * Shows the JVM arguments to add to an external server's command line so it starts with JRebel.
 * The arguments text is recomputed by updateArguments on three paths: once for the workspace
 * default JRE when the dialog is built, whenever the user picks a JRE in the combo, and whenever
 * the java-executable field names an existing file. Every path ends in
 * JRebel.getDefault().getJVMArgsQuotedAll. Failures are logged and shown as an error in the title
 * area, leaving the previous arguments in place.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.VMInstallAdapter;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;

public class AddExternalServerDialog extends TitleAreaDialog {

  private static final RebelLog log = RebelLog.getInstance(AddExternalServerDialog.class);

  /**
   * Read-only output field that every updateArguments call overwrites.
   */
  private Text arguments;
  /**
   * Path typed or browsed by the user; its modify listener drives argument recomputation.
   */
  private Text javaExe;
  private Text extraArguments;

  public AddExternalServerDialog(Shell parentShell) {
    super(parentShell);
    // SWT.RESIZE is added to the inherited style so the user can enlarge the dialog when the
    // arguments text is long.
    setShellStyle(getShellStyle() | SWT.RESIZE);
    setHelpAvailable(false);
  }

  protected Control createDialogArea(Composite parent) {
    setMessage("See the JRebel Reference Manual on how to configure servers that are not started from Eclipse");
    setTitleImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse", "icons/jrebel_78x78.png"));
    setTitle("Add External Server");

    Composite area = (Composite)super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    // Three columns: a label, a field and an optional button per row; full-width rows span all
    // three.
    container.setLayout(new GridLayout(3, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    Label lbl1 = new Label(container, SWT.NONE);
    lbl1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    lbl1.setText("Here's an example of JVM arguments to add to your server's command line to launch with JRebel");

    Label lblSelectJRE = new Label(container, SWT.NONE);
    lblSelectJRE.setToolTipText("Some combinations of JRebel and JRE need a JRE-specific bootstrap");
    lblSelectJRE.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblSelectJRE.setText("Select a JRE to see specific arguments");

    // READ_ONLY limits the choice to the JREs listed by populateJREs, so free text never reaches
    // the listener.
    final ComboViewer comboViewer = new ComboViewer(container, SWT.READ_ONLY);
    comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // Only a structured selection whose first element is an IVMInstall triggers an update; an
        // empty selection yields a null element and is ignored. The adapter constructor can throw
        // CoreException, which is reported the same way as failures inside updateArguments.
        if (event.getSelection() instanceof IStructuredSelection) {
          Object elem = ((IStructuredSelection)event.getSelection()).getFirstElement();
          if (elem instanceof IVMInstall) {
            try {
              updateArguments(new VMInstallAdapter((IVMInstall)elem));
            } catch (CoreException e) {
              log.error(e);
              setMessage(e.getMessage(), IMessageProvider.ERROR);
            }
          }
        }
      }
    });
    Combo combo = comboViewer.getCombo();
    // Spans two columns so the combo fills the rest of the row beside its label.
    combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    Label lblJavaExe = new Label(container, SWT.NONE);
    lblJavaExe.setToolTipText("If server's JRE is not listed, browse or enter the path to \"java.exe\" or \"java\"");
    lblJavaExe.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblJavaExe.setText("Or select java executable");

    javaExe = new Text(container, SWT.BORDER);
    javaExe.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String text = javaExe.getText();
        try {
          File file = new File(text);
          // The listener fires on every keystroke, so partial paths that are not existing files
          // are skipped silently. The error message appears only when an existing file cannot be
          // turned into a JavaVM.
          if (file.isFile()) {
            updateArguments(JVMHelper.getJavaExeJVM(file.getAbsolutePath()));
          }
        } catch (Exception ex) {
          log.error(ex);
          setMessage("Not a usable java executable: " + text, IMessageProvider.ERROR);
        }
      }
    });
    // One column only, leaving the third column for the Browse button.
    javaExe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Button btnBrowse = new Button(container, SWT.NONE);
    btnBrowse.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(getShell());
        // The name filters apply only on Windows; on other platforms the dialog shows all files.
        if (EnvironmentUtil.isWindows()) {
          fileDialog.setFilterExtensions(new String[] {"java.exe", "j9.exe"});
          fileDialog.setFilterNames(new String[] {"java.exe", "j9.exe"});
        }
        String path = fileDialog.open();
        // open() returns null on cancel, leaving the field unchanged; setting the text fires the
        // modify listener above and so recomputes the arguments.
        if (path != null) {
          javaExe.setText(path);
        }
      }
    });
    btnBrowse.setText("Browse...");

    // Multi-line, wrapping and read-only, so the user can select and copy the result. It grabs all
    // spare space across three columns.
    arguments = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
    arguments.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    arguments.setText("<computing arguments>...");

    // Fills the arguments for the default JRE before the combo exists, so the dialog opens with a
    // usable example.
    try {
      updateArguments(new VMInstallAdapter(JavaRuntime.getDefaultVMInstall()));
    } catch (CoreException e) {
      log.error(e);
      setMessage(e.getMessage(), IMessageProvider.ERROR);
    }

    Label lblExtraArgs = new Label(container, SWT.NONE);
    lblExtraArgs.setToolTipText("Only applies for Websphere 6.1 or later running on IBM JDK 5 or later");
    lblExtraArgs.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblExtraArgs.setText("In case of WebSphere on IBM Java, add");

    // Read-only so the flag can be copied but not edited.
    extraArguments = new Text(container, SWT.BORDER | SWT.READ_ONLY);
    extraArguments.setToolTipText("Only applies for Websphere 6.1 or later running on IBM JDK 5 or later");
    extraArguments.setText("-Xshareclasses:none");
    extraArguments.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    Link link = new Link(container, SWT.NONE);
    link.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
    link.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        BrowserUtil.openUrlInExternalBrowser("http://manuals.talnolio.com/jrebel/standalone/launch-from-command-line.html?source=eclipse-config");
      }
    });
    // Only the text inside the anchor tags is clickable and opens the manual in an external
    // browser.
    link.setText("<a>Open the Reference Manual</a> for examples how to configure your specific server");

    // Runs last, after the arguments field exists, because selecting the default JRE in the combo
    // notifies the selection listener, which writes to that field.
    populateJREs(comboViewer);

    return area;
  }

  /**
   * Collects the installs of every registered install type into one array, which serves as both
   * the viewer input and its element list.
   */
  private void populateJREs(ComboViewer comboViewer) {
    ArrayList<IVMInstall> allVms = new ArrayList<>();
    IVMInstall defaultVMInstall = JavaRuntime.getDefaultVMInstall();
    for (IVMInstallType vmInstallType : JavaRuntime.getVMInstallTypes()) {
      for (IVMInstall vmInstall : vmInstallType.getVMInstalls()) {
        allVms.add(vmInstall);
      }
    }
    final IVMInstall[] vms = allVms.toArray(new IVMInstall[allVms.size()]);
    comboViewer.setContentProvider(new IStructuredContentProvider() {
      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

      @Override
      public void dispose() {
      }

      @Override
      public Object[] getElements(Object inputElement) {
        // Elements are returned only when the input is this same array instance (identity, not
        // equality).
        return inputElement == vms ? vms : null;
      }
    });
    comboViewer.setInput(vms);
    // Preselects the workspace default JRE so the combo matches the arguments computed at dialog
    // creation.
    comboViewer.setSelection(new StructuredSelection(defaultVMInstall));
    comboViewer.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        if (element instanceof IVMInstall) {
          IVMInstall vm = (IVMInstall)element;
          if (vm.getInstallLocation() != null) {
            // Entries read "name @ absolute path". Installs without a location show only their
            // name, so two installs with the same name can look identical.
            return vm.getName() + " @ " + vm.getInstallLocation().getAbsolutePath();
          }
          return vm.getName();
        } else {
          return super.getText(element);
        }
      }
    });
  }

  private void updateArguments(JavaVM vm) {
    try {
      // The second argument is passed as null. On CoreException the field keeps its previous text
      // and the message line shows the error.
      arguments.setText(JRebel.getDefault().getJVMArgsQuotedAll(vm, null));
    } catch (CoreException e) {
      log.error(e);
      setMessage(e.getMessage(), IMessageProvider.ERROR);
    }
  }

  // Only an OK button is offered
  protected void createButtonsForButtonBar(Composite parent) {
    // The final true makes OK the default button; no Cancel button is created.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }

  @Override
  protected Point getInitialSize() {
    // Fixed starting size of 640 by 480 pixels; the user can still resize because of SWT.RESIZE.
    return new Point(640, 480);
  }

}

/*
 * A folder-picking tree dialog with two extra text fields, module id and application URL, which
 * the caller reads back after the dialog closes. setInitialSelection must be called before the
 * dialog area is built: if the chosen container already holds a rebel.xml file, the tree is
 * disabled and a label shows that folder, otherwise a button for creating a new folder is added.
 * The dialog listens to its own tree, so the single container currently selected is tracked for
 * that button.
 */
package org.zeroturnaround.eclipse.remoting.dialog;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.NewFolderDialog;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class GenerateRemotingXmlDialog extends ElementTreeSelectionDialog implements ISelectionChangedListener {

  /**
   * Cleared by setInitialSelection when a rebel.xml file exists and read once in createDialogArea,
   * so later changes do not alter an area that is already built.
   */
  private boolean folderSelectionEnabled = true;
  private Button fNewFolderButton;
  private IContainer selectedContainer;
  /**
   * Project-relative path of the locked folder, shown in the label; it stays null while folder
   * choice is free.
   */
  private String lockedContainer = null;
  
  private String moduleId;
  private String applicationUrl;

  public GenerateRemotingXmlDialog(Shell parent, ILabelProvider labelProvider, ITreeContentProvider contentProvider) {
    super(parent, labelProvider, contentProvider);
    this.setComparator(new ResourceComparator(ResourceComparator.NAME));
  }

  protected Control createDialogArea(Composite parent) {
    Composite result = (Composite)super.createDialogArea(parent);
    // Registering here means each later tree selection updates selectedContainer and the
    // new-folder button state.
    getTreeViewer().addSelectionChangedListener(this);

    if (!folderSelectionEnabled) {
      getTreeViewer().getControl().setEnabled(false);
      Label label = new Label(result, SWT.NONE);
      label.setText("File will be generated at rebel.xml location: " + lockedContainer);
    } else {
      Button button = new Button(result, SWT.PUSH);
      button.setText("Create &New Folder...");
      button.addSelectionListener(new SelectionAdapter(){
        public void widgetSelected(SelectionEvent event){
          newFolderButtonPressed();
        }
      });
      button.setFont(parent.getFont());
      this.fNewFolderButton = button;
    }
    
    Composite fieldsContainer = new Composite(result, SWT.NONE);
    GridData fieldsContainerLayout = new GridData(GridData.FILL_BOTH);
    fieldsContainer.setLayoutData(fieldsContainerLayout);
    
    GridLayout layout = new GridLayout(2, false);
    fieldsContainer.setLayout(layout);
    
    Label lModuleId = new Label(fieldsContainer, SWT.NONE);
    lModuleId.setText("Module id");
    
    final Text tModuleId = new Text(fieldsContainer, SWT.BORDER);
    // Values set through the setters before opening fill the fields, and a null value leaves the
    // field empty.
    if (moduleId != null) {
      tModuleId.setText(moduleId);
    }
    
    GridData gd1 = new GridData(GridData.FILL_BOTH);
    tModuleId.setLayoutData(gd1);
    // Each keystroke copies the text back into the field, so getModuleId returns the edited value
    // even after the widgets are disposed.
    tModuleId.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        moduleId = tModuleId.getText();
      }
    });
    
    
    Label lAppUrl = new Label(fieldsContainer, SWT.NONE);
    lAppUrl.setText("Application URL");
    
    final Text tAppUrl = new Text(fieldsContainer, SWT.BORDER);
    if (applicationUrl != null) {
      tAppUrl.setText(applicationUrl);
    }
    
    GridData gd2 = new GridData(GridData.FILL_BOTH);
    tAppUrl.setLayoutData(gd2);
    tAppUrl.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        applicationUrl = tAppUrl.getText();
      }
    });
    
    applyDialogFont(result);
    
    // Puts the cursor in the application URL field when the dialog opens.
    tAppUrl.setFocus();

    return result;
  }

  /**
   * selectedContainer is set only when exactly one element is selected and it is an IContainer;
   * with none or several selected it stays null and the button is disabled. The null check covers
   * the locked mode, where no button exists.
   */
  private void updateNewFolderButtonState() {
    IStructuredSelection selection = (IStructuredSelection)getTreeViewer().getSelection();

    this.selectedContainer = null;
    if (selection.size() == 1) {
      Object first = selection.getFirstElement();
      if (first instanceof IContainer) {
        this.selectedContainer = (IContainer) first;
      }
    }
    if (fNewFolderButton != null) {
      fNewFolderButton.setEnabled(this.selectedContainer != null);
    }
  }

  protected void newFolderButtonPressed(){
    // Creates the folder inside selectedContainer; on cancel the tree is left as it was.
    NewFolderDialog dialog = new NewFolderDialog(getShell(), this.selectedContainer);
    if(dialog.open() != Window.OK){
      return;
    }
    TreeViewer treeViewer = getTreeViewer();
    // The parent is refreshed first so the new folder exists in the viewer before it is revealed
    // and selected; selecting it fires selectionChanged, which then makes it selectedContainer.
    treeViewer.refresh(this.selectedContainer);
    Object createdFolder = dialog.getResult()[0];
    treeViewer.reveal(createdFolder);
    treeViewer.setSelection(new StructuredSelection(createdFolder));
  }

  //---- Listener --------------------------------------------

  public void selectionChanged(SelectionChangedEvent event) {
    updateNewFolderButtonState();
  }

  public String getModuleId() {
    return moduleId;
  }

  public void setModuleId(String fModuleId) {
    this.moduleId = fModuleId;
  }

  public String getApplicationUrl() {
    return applicationUrl;
  }

  public void setApplicationUrl(String applicationUrl) {
    this.applicationUrl = applicationUrl;
  }

  public void setInitialSelection(Object selection) {
    super.setInitialSelection(selection);
    // The selection must be an IContainer or null, otherwise this cast throws. For example, a
    // folder at src/main/resources that holds rebel.xml locks the dialog to the path
    // src/main/resources.
    IContainer container = (IContainer) selection;
    if (container != null) {
      // An existing rebel.xml fixes the target folder
      IResource rebelXml = container.findMember("rebel.xml");
      if (rebelXml != null && rebelXml instanceof IFile) {
        lockedContainer = container.getProjectRelativePath().toString();
        folderSelectionEnabled = false; 
      }
    }
    
  }

}

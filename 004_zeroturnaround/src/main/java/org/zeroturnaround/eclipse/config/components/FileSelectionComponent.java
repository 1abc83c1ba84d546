/*
 * Composite form widget for picking a file path, laid out as a text field, a Browse button and an
 * optional Explore link. Browse opens a file dialog seeded from the current text or from a
 * fallback file name, and writes the chosen path back through setText. Explore opens the folder
 * that contains the typed path. The link's enabled state follows whether the text is empty. The
 * read-only and enabled flags combine to control the Browse button.
 */
package org.zeroturnaround.eclipse.config.components;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.wb.swt.ResourceManager;

public class FileSelectionComponent extends Composite {
  /**
   * The toolkit is owned by this widget and is released by the dispose listener that the
   * constructor registers.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  
  private Text txtLocation;
  private ImageHyperlink linkLocation;
  private Button btnBrowse;
  
  protected String[] filterExtensions;
  protected String[] filterNames;
  
  /**
   * When true, the text is not editable and Browse stays disabled, even after setEnabled(true).
   */
  private boolean readOnly;
  
  /**
   * File name to preselect in the dialog when the text field is empty; null means no preselection.
   */
  protected String fileNameWhenEmpty;
  
  /**
   * Create the composite.
   * @param parent
   * @param style
   */
  public FileSelectionComponent(Composite parent, int style) {
    this(parent, style, true, true);
  }
  
  /**
   * adaptForToolkit applies the form look to this composite. createExploreButton decides whether
   * the Explore link exists; when it does not, linkLocation stays null.
   */
  public FileSelectionComponent(Composite parent, int style, boolean adaptForToolkit, boolean createExploreButton) {
    super(parent, style);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    if (adaptForToolkit) {
      toolkit.adapt(this);
      toolkit.paintBordersFor(this);
    }
    
    // Subclasses may override the layout. The default three columns hold the text, Browse and
    // Explore.
    createLayout();
    
    txtLocation = toolkit.createText(this, "", SWT.NONE);
    GridData gd_txtLocation = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    gd_txtLocation.widthHint = 100;
    txtLocation.setLayoutData(gd_txtLocation);
    // The listener uses linkLocation, which is created further down. This works because modify
    // events only fire after construction.
    if (createExploreButton) {
      txtLocation.addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          linkLocation.setEnabled(txtLocation.getText().length() > 0);
        }
      });
    }
    
    btnBrowse = toolkit.createButton(this, "Browse...", SWT.NONE);
    btnBrowse.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        
        // For "/srv/app.war" the dialog opens in "/srv" with "app.war" preselected. A bare name
        // such as "app.war" has no parent, so the name itself becomes the filter path.
        if (txtLocation.getText().length() > 0) {
          File fullPath = new File(txtLocation.getText());
          File parentDir = fullPath.getParentFile();
          
          String path = parentDir != null ? parentDir.getPath() : fullPath.getPath();
          String name = fullPath.getName();
          
          fileDialog.setFilterPath(path);
          fileDialog.setFileName(name);
        } else if (fileNameWhenEmpty != null) {
          fileDialog.setFileName(fileNameWhenEmpty);
        }
        
        if (filterExtensions != null) { 
          fileDialog.setFilterExtensions(filterExtensions);
        }
        if (filterNames != null) { 
          fileDialog.setFilterNames(filterNames);
        }
        
        String file = fileDialog.open();
        if (file != null) {
          // Going through setText also refreshes the Explore link state.
          setText(file);
        }
      }
    });
    
    if (createExploreButton) {
      linkLocation = toolkit.createImageHyperlink(this, SWT.NONE);
      linkLocation.addHyperlinkListener(new IHyperlinkListener() {
        public void linkEntered(HyperlinkEvent e) {
        }
        
        public void linkExited(HyperlinkEvent e) {
        }
        
        public void linkActivated(HyperlinkEvent e) {
          // The path is made absolute first, so a relative name opens its parent in the working
          // directory.
          Program.launch(new File(txtLocation.getText()).getAbsoluteFile().getParent());
        }
      });
      linkLocation.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/explore_folder.gif"));
      if (adaptForToolkit) {
        toolkit.paintBordersFor(linkLocation);        
      }
      linkLocation.setText("Explore");
      // The link starts disabled and becomes enabled once the text is non-empty.
      linkLocation.setEnabled(false);
    }
  }

  protected void createLayout() {
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    setLayout(gridLayout);
  }

  public String getText() {
    return txtLocation.getText();
  }

  public void setText(String text) {
    txtLocation.setText(text);
    // The Explore link is optional, so it is null-checked.
    if (linkLocation != null) {
      linkLocation.setEnabled(text != null && text.length() > 0);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    txtLocation.setEnabled(enabled);
    // Browse is enabled only when the widget is enabled and not read-only, while the text follows
    // enabled alone.
    btnBrowse.setEnabled(enabled && !readOnly);
  }
  
  public String[] getFilterExtensions() {
    return filterExtensions;
  }

  public void setFilterExtensions(String[] fileExtensions) {
    this.filterExtensions = fileExtensions;
  }

  public String[] getFilterNames() {
    return filterNames;
  }

  public void setFilterNames(String[] filterNames) {
    this.filterNames = filterNames;
  }

  public boolean isReadOnly() {
    return readOnly;
  }
  
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    txtLocation.setEditable(!readOnly);
    // This can only disable Browse; clearing read-only leaves it disabled until setEnabled(true)
    // is called.
    btnBrowse.setEnabled(!readOnly && btnBrowse.getEnabled());
  }
  
  public String getFileNameWhenEmpty() {
    return fileNameWhenEmpty;
  }

  public void setFileNameWhenEmpty(String fileNameWhenEmpty) {
    this.fileNameWhenEmpty = fileNameWhenEmpty;
  }
  
  public Text getLocationText() {
    return txtLocation;
  }
}

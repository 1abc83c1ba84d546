/*
 * Builds the wizard page where the user picks which domains of the detected server get JRebel and
 * which JRE each one runs with, and writes those choices back onto the Domain objects and the
 * wizard. createControl reads the wizard's containerInfo and domains. A domain-based server gets,
 * for every domain, a separator, a checkbox row and a JRE row from createDomain; any other server
 * gets a single JRE row for its first domain. preset seeds the selection only when the wizard is
 * not editing a stored server. The JRE row's file callbacks set domain.selectedJavaHome through
 * the shared JVMCache. onEnterPage rebuilds the whole control whenever the wizard's containerInfo
 * object has changed since the last visit.
 */
package org.zeroturnaround.eclipse.servers.ui.wizard;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.config.components.FileSelectionModel;
import org.zeroturnaround.eclipse.config.components.UIBinding;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.jrebel.JRebel;

public class SelectDomainWizardPage extends ExternalServerWizardPage {
  /**
   * One cache, keyed by path, serves every JRE row on the page; the browse callbacks resolve JVM
   * objects through it.
   */
  private JVMCache jvmCache = JVMCache.getInstance(JRebel.getEclipseTempDir());
  private Composite pageContainer;
  /**
   * The containerInfo object seen at the last page entry; onEnterPage compares it by reference to
   * decide whether to rebuild.
   */
  private ContainerInfo prevContainerInfo;
  private Composite contentContainer;

	public SelectDomainWizardPage() {
		super("wizardPage");
    setImageDescriptor(ImageDescriptor.createFromImage(SwtTools.increaseImage(Display.getDefault(), ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_78x78.png"), 5)));
		setTitle("Select Server Domains and JRE");
		setDescription("Select domains and let JRebel know which JRE the server runs with");
	}

	/**
	 * Create contents of the wizard
	 */
	public void createControl(Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
    container.setLayout(new GridLayout(3, false));
    
    // The parent is kept so onEnterPage can dispose the control and recreate it under the same
    // composite.
    pageContainer = parent;
    contentContainer = container;

    Composite infoContainer = new Composite(contentContainer, SWT.NONE);
    infoContainer.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
    infoContainer.setLayout(new GridLayout(2, false));
    
    Label lblServerInfo = new Label(infoContainer, SWT.NONE);
    lblServerInfo.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    lblServerInfo.setText("<server name>");
    
    Label lblExtraInfo = new Label(infoContainer, SWT.NONE);
    lblExtraInfo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    lblExtraInfo.setText("<extra info>");
    

    // With no detected container, only the placeholder labels remain and no JRE rows are built.
    ContainerInfo containerInfo = getWizard().containerInfo;
    if (containerInfo != null) {
      lblServerInfo.setText(containerInfo.toString());
      if (containerInfo.getType().isDomainBased()) {
        lblExtraInfo.setText("- select domains to enable JRebel on");
        for (Domain domain : getWizard().getDomains()) {
          preset(domain);
          createDomain(contentContainer, domain);
        }
        return;
      } else {
        lblExtraInfo.setText("- check that we detected the correct JRE location");
        // A non-domain server is configured through its first domain only, so the domain list must
        // be non-empty here; an empty list throws.
        Domain domain = getWizard().getDomains().get(0);
        preset(domain);
        createJRESelection(contentContainer, domain);
      }
    }

	}

  /**
   * A newly detected domain starts selected, with the detected JRE; the domains of a stored server
   * keep the user's choices.
   */
  private void preset(Domain domain) {
    // A null initial means a new server setup; a stored server's domains keep the selection and
    // JRE they already had.
    if (getWizard().initial == null) {
      getWizard().setDomainSelected(domain, true);
      domain.selectedJavaHome = domain.detectedJavaHome;
    }
  }

  public void createDomain(Composite container, final Domain domain) {
    Label separator = new Label(contentContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gd_separator = new GridData(GridData.FILL, GridData.CENTER, false, false, 3, 1);
    gd_separator.verticalIndent = 5;
    separator.setLayoutData(gd_separator);
    
    // In the three-column grid, the checkbox plus the two-column path text fill one row, and
    // createJRESelection's label, combo and button fill the next.
    final Button btnDomain = new Button(container, SWT.CHECK);
    btnDomain.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    btnDomain.setText(domain.location.getName());
    btnDomain.setToolTipText(domain.location.getAbsolutePath());
    btnDomain.setSelection(getWizard().isDomainSelected(domain));
    btnDomain.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        getWizard().setDomainSelected(domain, btnDomain.getSelection());
      }
    });
    
    Text txtDomainPath = new Text(container, SWT.READ_ONLY);
    txtDomainPath.setEditable(false);
    txtDomainPath.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
    txtDomainPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    txtDomainPath.setText(getWizard().getServerRootRelativePath(domain.location));
    txtDomainPath.setToolTipText(domain.location.getAbsolutePath());
    
    createJRESelection(container, domain);
  }
  
  private String getJavaHomeDescription(Maybe<JavaVM> vm) {
    // A null or empty Maybe gives an empty string, which leaves the combo text blank.
    if (vm == null || !vm.isDefined()) {
      return "";
    }
    // A JVM known by its home directory is shown as that directory; any other JVM is shown as the
    // path to its java executable.
    if (vm.get() instanceof JavaHomeJVM) {
      return ((JavaHomeJVM) vm.get()).javaHome.getAbsolutePath();
    }
    return vm.get().pathToJavaExe();
  }

  public void createJRESelection(Composite container, final Domain domain) {
    Label lblJavahome = new Label(container, SWT.NONE);
    lblJavahome.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblJavahome.setText("JRE:");
    lblJavahome.setToolTipText("Select the JRE that the server runs with");

    Combo combo = new Combo(container, SWT.NONE);
    combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    List<String> jres = new ArrayList<String>();
    
    // The detected JRE comes first in the list, followed by the install location of every VM
    // registered with Eclipse's JavaRuntime.
    if (domain.detectedJavaHome != null) {
      jres.add(getJavaHomeDescription(domain.detectedJavaHome));
    }
    
    for (IVMInstallType vmInstallType: JavaRuntime.getVMInstallTypes()) {
      for (IVMInstall vmInstall: vmInstallType.getVMInstalls()) {
        jres.add(vmInstall.getInstallLocation().toString());
      }
    }
        
    combo.setItems(jres.toArray(new String[jres.size()]));
    // The combo shows the current selection even when it is not among the listed items.
    combo.setText(getJavaHomeDescription(domain.selectedJavaHome));

    Button btnBrowse = new Button(container, SWT.NONE);
    btnBrowse.setText("Browse...");
    
    // The check runs once, while the row is built; a value later set to Maybe.none() by the
    // callbacks is not null and does not reach it.
    if (domain.selectedJavaHome == null) {
      setMessage("Java from PATH is assumed if no valid JRE selected", IMessageProvider.WARNING);
    }
    UIBinding.asDirSelection(combo, btnBrowse, new FileSelectionModel() {

      @Override
      public void onClear() {
        setMessage(null);
        domain.selectedJavaHome = Maybe.none();
      }

      @Override
      public void onChangeAndExists(File file) {
        // A plain file is treated as a java executable, a directory that passes
        // JavaHomeJVM.isValid as a Java home, and anything else clears the selection with a
        // warning.
        if (file.isFile()) {
          setMessage(null);
          domain.selectedJavaHome = Maybe.some(jvmCache.getJavaExeJVM(file.getAbsolutePath()));
        } else if (JavaHomeJVM.isValid(file.getAbsolutePath())) {
          setMessage(null);
          domain.selectedJavaHome = Maybe.some(jvmCache.getJavaHomeJVM(file.getAbsolutePath()));
        } else {
          setMessage("Not a valid JRE or JDK location", IMessageProvider.WARNING);
          domain.selectedJavaHome = Maybe.none();
        }
      }

      @Override
      public void onChangeAndDoesNotExist(File file) {
        setMessage("Path does not exist", IMessageProvider.WARNING);
        domain.selectedJavaHome = Maybe.none();
      }
    });
  }

  @Override
  protected void onEnterPage() {
    if (pageContainer != null) {
      // A new detection on the previous page replaces the containerInfo object, so a reference
      // change means the domain rows are out of date.
      if (prevContainerInfo != getWizard().containerInfo) {
        getControl().dispose();
        createControl(pageContainer);
        Point bound = pageContainer.getSize();
        // The new control is sized to the parent less 5 pixels in each direction, because a
        // control recreated after the page is shown is otherwise not sized for it.
        getControl().setSize(getControl().computeSize(bound.x - 5, bound.y - 5));
      }
      // Updated on every entry, including ones without a rebuild, so the next entry compares
      // against the current info.
      prevContainerInfo = getWizard().containerInfo;
    }
  }
}

/*
 * Builds the first wizard page, where the user names a server root directory and the page tries to
 * detect which server is installed there. Choosing an existing directory runs a RuleSolver inside
 * the wizard's cancellable progress operation. The outcome goes to updateDetectedContainer, which
 * stores it on the wizard and completes the page only when exactly one container was found and the
 * wizard's modifier is non-null. When a stored server is being edited, the location is filled in
 * from containerInfo and both inputs are disabled. The page owns its FormToolkit and disposes it
 * together with itself.
 */
package org.zeroturnaround.eclipse.servers.ui.wizard;

import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.config.components.FileSelectionModel;
import org.zeroturnaround.eclipse.config.components.UIBinding;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;

public class SelectServerLocationWizardPage extends ExternalServerWizardPage {
	private Text textServerLocation;
  /**
   * The toolkit is created with the page and released in dispose.
   */
  private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());

	public SelectServerLocationWizardPage() {
		super("wizardPage");
    setImageDescriptor(ImageDescriptor.createFromImage(SwtTools.increaseImage(Display.getDefault(), ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_78x78.png"), 5)));
		setTitle("Configure External Server");
		setDescription("Enable JRebel for servers that are not launched from Eclipse");
    // The page stays incomplete until detection succeeds, so the wizard cannot advance past it
    // with an empty location.
    setPageComplete(false);
	}

	/**
	 * Create contents of the wizard
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(3, false));
		
		Label lblBrowseToServer = new Label(container, SWT.NONE);
		lblBrowseToServer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBrowseToServer.setText("Server Location:");
		
		textServerLocation = new Text(container, SWT.BORDER);
		textServerLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnBrowse = new Button(container, SWT.NONE);
		btnBrowse.setText("Browse...");

		if (getWizard().initial != null) {
		  // When initial is set, the wizard is expected to already hold containerInfo, whose root
		  // is shown here.
		  textServerLocation.setText(getWizard().containerInfo.getRoot().getAbsolutePath());
		  textServerLocation.setEnabled(false);
		  btnBrowse.setEnabled(false);
		}
		
		FormText formText = formToolkit.createFormText(container, false);
		formText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		formText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1));
		formToolkit.paintBordersFor(formText);
		formText.setText("<form>This wizard supports the following servers:\r\n<li>GlassFish 3 or newer</li>\r\n<li>Jetty 5 or newer</li>\r\n<li>JBoss 5 or newer</li>\r\n<li>Tomcat 4, 5, 6, 7</li>\r\n<li>WebLogic 9 or newer</li>\r\n<li>WebSphere 6 or newer</li>\r\n</form>", true, false);
		UIBinding.asDirSelection(textServerLocation, btnBrowse, new FileSelectionModel() {
      @Override
      public void onClear() {
        setMessage(null);
        setPageComplete(false);
      }

      @Override
      public void onChangeAndExists(File file) {
        final RuleSolver solver = new RuleSolver(file, new ServerRuleSet[0]);
        // One-element arrays let the anonymous runnable hand its results back, because it can only
        // capture final locals.
        final boolean[] solved = new boolean[1];
        final boolean[] cancel = new boolean[1];
        try {
          // With fork and cancelable both true, detection runs off the UI thread and the progress
          // dialog offers a Cancel button.
          getContainer().run(true, true, new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
              monitor.beginTask("Detecting server", IProgressMonitor.UNKNOWN);
              solved[0] = solver.solve();
              // The monitor is not passed to solve, so cancellation is only read once solve has
              // returned; a cancelled run reports cancellation even if solve succeeded.
              cancel[0] = monitor.isCanceled();
            }
          });
        } catch (InvocationTargetException e) {
          e.printStackTrace();
          setMessage("Server detection failed: " + e.getCause(), IMessageProvider.ERROR);
          updateDetectedContainer(null);
          return;
        } catch (InterruptedException e) {
          // After an interruption the flags keep their false defaults, so the checks below report
          // that no known server was detected.
          e.printStackTrace();
        }
        if (cancel[0]) {
          setMessage("Server detection was cancelled", IMessageProvider.WARNING);
          updateDetectedContainer(null);
        } else if (solved[0] && solver.getContainerInfo().size() == 1) {
          ContainerInfo info = solver.getContainerInfo().get(0);
          updateDetectedContainer(info);
        } else {
          setMessage("No known server detected at selected location.", IMessageProvider.ERROR);
          updateDetectedContainer(null);
        }
      }

      @Override
      public void onChangeAndDoesNotExist(File file) {
        setMessage("Path does not exist", IMessageProvider.ERROR);
        setPageComplete(false);
        // This path clears the detected container directly and keeps the path error message, since
        // updateDetectedContainer would only repeat the incomplete state.
        getWizard().setDetectedContainer(null);
      }
		});
	}

  // nothing to do on enter
  @Override
  protected void onEnterPage() {
  }

  @Override
  public void dispose() {
    formToolkit.dispose();
    super.dispose();
  }

  /**
   * Passing null clears the wizard's container and keeps the page incomplete without changing the
   * message the caller already set.
   */
  void updateDetectedContainer(ContainerInfo info) {
    getWizard().setDetectedContainer(info);
    if (info != null) {
      // A detected server is only usable when the wizard's modifier is non-null; otherwise the
      // page reports the server as unsupported and stays incomplete.
      if (getWizard().modifier != null) {
        setMessage(info.toString() + " detected", IMessageProvider.INFORMATION);
        setPageComplete(true);
      } else {
        setMessage(info.toString() + " detected, unfortunately this server is not supported yet", IMessageProvider.ERROR);
        setPageComplete(false);
      }
    } else {
      setPageComplete(false);
    }
  }
}

/*
 * Provides a launch configuration tab with one check box that switches the class-reloading agent
 * on for a launch, and a label that names the agent jar or says none is chosen. The subclass
 * supplies the launch helper, which reads the box's state from a configuration in initializeFrom
 * and writes it back in performApply. After writing, performApply makes the Java Arguments tab
 * reread the VM arguments if they differ from what it shows. Failures from the helper become the
 * tab's error message instead of being thrown.
 */
package org.zeroturnaround.eclipse.ui.tabs;

import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.ui.RebelImage;

/**
 * Launch configuration tab with the agent check box; the launch helper of the subclass reads and
 * writes the configuration.
 */
public abstract class AbstractRebelTab extends AbstractLaunchConfigurationTab {

  /**
   * refreshArgumentsTab finds the standard Java Arguments tab among the dialog's tabs by this id.
   */
  private static final String JAVA_ARGUMENTS_TAB_ID = "org.eclipse.jdt.debug.ui.javaArgumentsTab";

  /**
   * This is created in createControl, so initializeFrom and performApply must run after it.
   */
  protected Button fLaunchRebelButton;

  /**
   * The helper reads and writes the agent switch in a configuration. The subclass decides how,
   * e.g. through the VM arguments.
   */
  protected abstract ILaunchHelper getLaunchHelper();

  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));
    fLaunchRebelButton = createCheckButton(composite, "Run with the class-reloading agent");
    // Each toggle goes through rebelCheckboxChanged, so subclasses can react to it. By default it
    // only asks the dialog to update.
    fLaunchRebelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        rebelCheckboxChanged();
      }
    });
    Label agent = new Label(composite, SWT.WRAP);
    agent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    JRebel jrebel = JRebel.getDefault();
    // The text is set once when the control is built, so choosing a jar later shows here only
    // after the tab is built again.
    agent.setText(JRebel.isConfigured() ? "Agent: " + jrebel.getJarPath()
        : "No agent jar is chosen: pick one on the Advanced tab of the Configuration Centre. Until then the launch fails.");
    setControl(composite);
  }

  /**
   * This is left empty, so a new configuration gets no agent setting from this tab.
   */
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
  }

  public void initializeFrom(ILaunchConfiguration configuration) {
    // This clears the message of an earlier failure before reading again.
    setErrorMessage(null);
    try {
      fLaunchRebelButton.setSelection(getLaunchHelper().isJRebelEnabled(configuration));
    } catch (CoreException e) {
      setErrorMessage(e.getMessage());
    }
  }

  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    try {
      // The helper writes first, because the refresh compares the Arguments tab's text with the
      // configuration as it now stands.
      getLaunchHelper().setJRebelEnabled(configuration, fLaunchRebelButton.getSelection());
      refreshArgumentsTab(configuration);
    } catch (CoreException e) {
      setErrorMessage(e.getMessage());
    }
  }

  protected void rebelCheckboxChanged() {
    updateLaunchConfigurationDialog();
  }

  /**
   * Shows the VM arguments this tab changed on the Arguments tab, which would otherwise apply its
   * older text back. Nothing happens while that tab already shows them.
   */
  public void refreshArgumentsTab(ILaunchConfigurationWorkingCopy configuration) throws CoreException {
    // Outside a dialog there are no sibling tabs to refresh.
    if (getLaunchConfigurationDialog() == null) {
      return;
    }
    for (ILaunchConfigurationTab tab : getLaunchConfigurationDialog().getTabs()) {
      if (tab instanceof AbstractLaunchConfigurationTab && JAVA_ARGUMENTS_TAB_ID.equals(((AbstractLaunchConfigurationTab) tab).getId())) {
        // The Arguments tab applies into a throwaway copy with the same name, so the comparison
        // leaves the real configuration untouched.
        ILaunchConfigurationWorkingCopy shown = configuration.copy(configuration.getName());
        tab.performApply(shown);
        // Example: the tab still shows "-Xmx512m" while the configuration now holds that plus an
        // argument the helper added. The two differ, so the tab rereads the configuration.
        if (!Objects.equals(vmArgs(shown), vmArgs(configuration))) {
          tab.initializeFrom(configuration);
        }
      }
    }
  }

  private static String vmArgs(ILaunchConfiguration configuration) throws CoreException {
    // A missing attribute reads as "", so no VM arguments and empty VM arguments compare equal.
    return configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
  }

  public String getName() {
    return "Agent";
  }

  @Override
  public Image getImage() {
    return RebelImage.JREBEL.getImage();
  }

}

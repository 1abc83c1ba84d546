/*
 * One row of the projects grid for a single workspace project: a text cell for its name and status
 * messages, an edit icon, and two checkboxes that switch JRebel and remote server support on or
 * off. The checkbox state drives each change: the handler reads the checkbox, applies it to the
 * project through JRebelProject or RebelRemotingProvider, and sets the checkbox back if that
 * throws. The two settings depend on each other, so turning JRebel off first turns remote support
 * off, and turning remote support on first turns JRebel on. updateUi copies the project's actual
 * state back into the checkboxes; it runs at construction and whenever the shared
 * RemoteServerConfigurations instance reports a change, and the row stays registered with that
 * instance until the parent composite is disposed.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedButton;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedIcon;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextAndStatusLabel;
import org.zeroturnaround.eclipse.jrebel.remoting.RebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ProjectsGridRow implements RemoteServerConfigurations.ChangeListener {

  private static final Log log = Log.getInstance(ProjectsGridRow.class);

  private final IProject project;
  private final Composite parent;

  /** A text cell, shows project name and messages. */
  private final SpacedTextAndStatusLabel textCell;

  /** Edit button */
  private final SpacedIcon editButton;

  /** JRebel checkbox */
  private final SpacedButton jrebelEnabledCheckbox;

  /** Server checkbox */
  private final SpacedButton remoteServerSupportEnabledCheckbox;


  /**
   * A copy-on-write list iterates over a snapshot, so a listener may add or remove listeners while
   * being notified without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<SelectionChangeListener> selectionChangeListeners = new CopyOnWriteArrayList<SelectionChangeListener>();

  public ProjectsGridRow(Composite parent, final IProject project) {
    this.project = project;
    this.parent = parent;

    textCell = new SpacedTextAndStatusLabel(parent);
    textCell.setText(project.getName());

    editButton = new SpacedIcon(parent, "org.zeroturnaround.eclipse.config", "icons/edit_16x16.png", 1,
        "Edit", new Runnable() {
          public void run() {
            onEditClicked();
          }
        });
    editButton.setDisabledButtonImage("org.zeroturnaround.eclipse.config", "icons/edit_disabled_16x16.png");

    // This reads only the project, not the checkboxes, so it can run before they are created.
    updateEditButton();

    jrebelEnabledCheckbox = new SpacedButton(parent, SWT.CHECK,
        "Enable or disable JRebel. Generates or removes rebel.xml.");
    jrebelEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // A click counts as interactive, so the user may be asked to confirm a disable and sees a
        // success message.
        enableDisableJRebel(true);
      }
    });

    remoteServerSupportEnabledCheckbox = new SpacedButton(parent, SWT.CHECK,
        "Enable or disable JRebel remote server support. Generates or removes rebel-remote.xml.");
    remoteServerSupportEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        enableDisableRemoteServerSupport(true);
      }
    });

    // The checkboxes start from the project's real state rather than being left unchecked.
    updateUi();
    RemoteServerConfigurations.getInstance().addListener(this);
    // The row is not a widget itself, so it detaches from the shared configuration instance when
    // its parent is disposed; otherwise the instance would keep calling updateUi on disposed
    // controls.
    parent.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        RemoteServerConfigurations.getInstance().removeListener(ProjectsGridRow.this);
      }
    });
  }


  /* ChangeListener */

  public void onRemoteServersChanged() {
    // Re-reading state here keeps the error message current when servers for this project are
    // added or removed elsewhere.
    updateUi();
  }


  /* API */

  public boolean getJRebelEnabledCheckboxSelection() {
    return jrebelEnabledCheckbox.getSelection();
  }

  public boolean getRemoteServerSupportCheckboxSelection() {
    return remoteServerSupportEnabledCheckbox.getSelection();
  }

  /**
   * @param interactive true if user changed this by its own actions, false if internal logic changed this
   */
  public void enableDisableJRebel(boolean enable, boolean interactive) {
    // Does nothing when the checkbox already shows the requested state, so it neither touches the
    // project nor notifies listeners.
    if (enable != jrebelEnabledCheckbox.getSelection()) {
      jrebelEnabledCheckbox.setSelection(enable);
      enableDisableJRebel(interactive);
    }
  }

  public void enableDisableRemoteServerSupport(boolean enable, boolean interactive) {
    if (enable != remoteServerSupportEnabledCheckbox.getSelection()) {
      remoteServerSupportEnabledCheckbox.setSelection(enable);
      enableDisableRemoteServerSupport(interactive);
    }
  }

  public void addSelectionChangedListener(SelectionChangeListener listener) {
    selectionChangeListeners.add(listener);
  }
  public void removeSelectionChangedListener(SelectionChangeListener listener) {
    selectionChangeListeners.remove(listener);
  }


  /* Internal */

  /**
   * @param interactive true if user changed this by its own actions, false if internal logic changed this
   */
  private void enableDisableJRebel(boolean interactive) {
    setSuccessMessage("");

    boolean enable = jrebelEnabledCheckbox.getSelection();

    // Remote support needs JRebel, so it is switched off first without prompting. If the project
    // is still a remoting project afterwards, that step failed, and JRebel stays enabled with its
    // checkbox ticked again.
    if (!enable && ProjectHelper.isJRebelRemotingProject(project)) {
      remoteServerSupportEnabledCheckbox.setSelection(false);
      enableDisableRemoteServerSupport(false);
      if (ProjectHelper.isJRebelRemotingProject(project)) {
        jrebelEnabledCheckbox.setSelection(true);
        return;
      }
    }

    // userConfirms asks only when the box is now unchecked, which means a disable. If the user
    // refuses, it ticks the box again and the project is left unchanged.
    if (interactive) {
      if (!userConfirms(parent.getShell(),
        "Are you sure you want to disable JRebel for " + project.getName() + "?", jrebelEnabledCheckbox)) {
        return;
      }
    }

    try {
      JRebelProject.updateJRebelEnablement(project, enable, parent.getShell(), null);
      updateEditButton();
      if (interactive) {
        setSuccessMessage(enable ? "JRebel enabled!" : "JRebel disabled");
      }
      notifySelectionChangeListeners();
    }
    catch (Exception ex) {
      setErrorMessage(enable ? "Failed to enable JRebel" : "Failed to disable JRebel");
      log.error("Failed to enable/disable JRebel", ex);

      // Puts the checkbox back to its old state so the row does not show a setting that was never
      // applied.
      jrebelEnabledCheckbox.setSelection(!enable);
    }
  }

  /**
   * @param interactive true if user changed this by its own actions, false if internal logic changed this
   */
  private void enableDisableRemoteServerSupport(boolean interactive) {
    setSuccessMessage("");

    boolean enable = remoteServerSupportEnabledCheckbox.getSelection();
    // This mirrors the JRebel case: enabling remote support first enables JRebel without
    // prompting. If the project is still not a JRebel project afterwards, the remote box is
    // unticked and nothing more is done.
    if (enable && !ProjectHelper.isJRebelProject(project)) {
      jrebelEnabledCheckbox.setSelection(true);
      enableDisableJRebel(false);
      if (!ProjectHelper.isJRebelProject(project)) {
        remoteServerSupportEnabledCheckbox.setSelection(false);
        return;
      }
    }

    if (interactive) {
      if (!userConfirms(parent.getShell(),
        "Are you sure you want to disable remote server support for " + project.getName() + "?", remoteServerSupportEnabledCheckbox)) {
        return;
      }
    }

    try {
      new RebelRemotingProvider().updateRemotingEnablement(project, enable, parent.getShell(), null);
      updateEditButton();
      if (interactive) {
        setSuccessMessage(enable ? "Remote server support enabled" : "Remote server support disabled");
      }
      // This can replace the success message with an error, for example "Remote server not
      // configured" when no server is linked to the project.
      validateServers(enable);
      notifySelectionChangeListeners();
    }
    catch (Exception ex) {
      setErrorMessage(enable ? "Failed to enable remote server support" : "Failed to disable remote server support");
      log.error("Failed to enable/disable remote server support", ex);
      remoteServerSupportEnabledCheckbox.setSelection(!enable);
    }
  }

  private void onEditClicked() {
    // Remoting projects go to remote server settings, and all other projects go to the JRebel
    // properties page. Each path ends in updateUi because the dialogs can change the project's
    // state.
    if (ProjectHelper.isJRebelRemotingProject(project)) {
      EclipseIdeProject eclipseIdeProject = new EclipseIdeProject(project);
      List<RemoteServerConfiguration> servers = RemoteServerConfigurations.getInstance().getRemoteServersForModule(eclipseIdeProject);
      if (servers.isEmpty()) {
        int dialogResult = new ConfigureRemoteServerPrompt(parent).open();
        // With no server linked to this module, the prompt's return code selects module-level or
        // global configuration; any other code changes nothing.
        if (dialogResult == 1025/*with module*/) {
          RemoteServerConfigurations.getInstance().setServerSelection(eclipseIdeProject, RemoteServerConfigurations.ServerSelection.MODULE);
          openProjectRemoteServerSettings();
          updateUi();
        } else if (dialogResult == 0/*global*/) {
          // open config dialog only if there are no instance servers configured
          boolean openDialogAutomatically = RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty();
          JRebelConfigCenterProxy.openConfigCenterRemoteServersPage(openDialogAutomatically);
          updateUi();
        }
      } else {
        openProjectRemoteServerSettings();
        updateUi();
      }
    } else {
      PreferencesUtil.createPropertyDialogOn(
          parent.getShell(), project, "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage", null, null).open();
      updateUi();
    }
  }

  /**
   * Each project flag is compared with its checkbox before being overwritten, so listeners are
   * notified only when a box actually moves. For example, if the properties dialog made the
   * project a JRebel project while the box was unticked, selectionChanged becomes true.
   */
  private void updateUi() {
    setSuccessMessage("");

    boolean selectionChanged = false;

    boolean isJRebelProject = ProjectHelper.isJRebelProject(project);
    if (isJRebelProject != jrebelEnabledCheckbox.getSelection()) {
      selectionChanged = true;
    }
    jrebelEnabledCheckbox.setSelection(isJRebelProject);

    boolean isRemoteEnabled = ProjectHelper.isJRebelRemotingProject(project);
    if (isRemoteEnabled != remoteServerSupportEnabledCheckbox.getSelection()) {
      selectionChanged = true;
    }
    remoteServerSupportEnabledCheckbox.setSelection(isRemoteEnabled);

    validateServers(isRemoteEnabled);

    if (selectionChanged) {
      notifySelectionChangeListeners();
    }
  }

  /**
   * Each listener's exception is logged and skipped so that later listeners are still called.
   */
  private void notifySelectionChangeListeners() {
    for (SelectionChangeListener listener : selectionChangeListeners) {
      try {
        listener.onSelectionChanged();
      } catch (Exception e) {
        log.error("Listener throws", e);
      }
    }
  }

  /**
   * This only sets errors. With remote support on, an empty server list gives "Remote server not
   * configured"; otherwise any server with a null URL gives "Deployment url missing". With remote
   * support off, the message set by the caller is left as it is.
   */
  private void validateServers(boolean remoteEnabled) {
    if (remoteEnabled) {
      List<RemoteServerConfiguration> servers = RemoteServerConfigurations.getInstance().getRemoteServersForModule(new EclipseIdeProject(project));
      if (servers.isEmpty()) {
        setErrorMessage("Remote server not configured");
      } else if (hasAnyMissingUrls(servers)) {
        setErrorMessage("Deployment url missing");
      }
    }
  }

  private void updateEditButton() {
    editButton.setAsClickableButton(ProjectHelper.isJRebelProject(project));
  }

  /**
   * The scan stops at the first server with a null URL.
   */
  private boolean hasAnyMissingUrls(List<RemoteServerConfiguration> servers) {
    for (RemoteServerConfiguration server : servers) {
      if (server.getUrl() == null) {
        return true;
      }
    }
    return false;
  }

  private void setSuccessMessage(String text) {
    textCell.setSuccessMessage(text);
  }

  private void setErrorMessage(String text) {
    textCell.setErrorMessage(text);
  }

  private void openProjectRemoteServerSettings() {
    PreferencesUtil.createPropertyDialogOn(
        parent.getShell(), project, "org.zeroturnaround.eclipse.properties.jrebelRemoteServerPropertiesPage", null, null).open();
  }

  /**
   * A ticked box means an enable, so it is accepted without a dialog. Otherwise a yes/no question
   * is shown, and answering no ticks the box again and returns false. For example, unticking
   * JRebel and answering no puts the tick back.
   */
  public static boolean userConfirms(Shell shell, String text, SpacedButton checkbox) {
    if (checkbox.getSelection()) {
      return true;
    }
    if (MessageDialog.openQuestion(shell, "JRebel", text)) {
      return true;
    }
    checkbox.setSelection(true);
    return false;
  }

  public interface SelectionChangeListener {
    void onSelectionChanged();
  }
}

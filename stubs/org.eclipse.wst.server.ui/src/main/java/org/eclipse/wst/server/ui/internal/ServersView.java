/*
 * Stand-in for WTP's Servers view (org.eclipse.wst.server.ui): lists the workspace's servers with
 * their state; defines new ones, opens their editor (double-click), starts, debugs and stops them,
 * adds and removes their modules, deletes them.
 */
package org.eclipse.wst.server.ui.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;

public class ServersView extends ViewPart implements IServerLifecycleListener, ILaunchesListener2 {

  public static final String ID = "org.eclipse.wst.server.ui.ServersView";

  private TableViewer viewer;
  private final List<ServerAction> actions = new ArrayList<>();

  @Override
  public void createPartControl(Composite parent) {
    // The servers appear as a flat table here, whereas WTP's Servers view is a tree that also
    // lists each server's modules beneath it.
    viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION);
    viewer.setContentProvider(ArrayContentProvider.getInstance());
    viewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        IServer server = (IServer) element;
        // Every state other than started shows as Stopped here, including starting and stopping;
        // WTP's view names those states and also shows the publish state.
        return server.getName() + " [" + (server.getServerState() == IServer.STATE_STARTED ? "Started" : "Stopped") + "]";
      }

      @Override
      public Image getImage(Object element) {
        return ImageResource.getImage(ImageResource.IMG_SERVER);
      }
    });
    viewer.setInput(ServerCore.getServers());
    getSite().setSelectionProvider(viewer);

    Action newServer = new Action("New Server...") {
      @Override
      public void run() {
        ServerUIPlugin.showNewServerWizard(getSite().getShell(), null, null, null);
      }
    };
    ServerAction open = new ServerAction("Open", s -> true, ServerUIPlugin::editServer);
    ServerAction start = new ServerAction("Start", s -> s.getServerState() != IServer.STATE_STARTED, s -> start(s, "run"));
    ServerAction debug = new ServerAction("Debug", s -> s.getServerState() != IServer.STATE_STARTED, s -> start(s, "debug"));
    ServerAction stop = new ServerAction("Stop", s -> s.getServerState() == IServer.STATE_STARTED, s -> s.stop(false));
    ServerAction modules = new ServerAction("Add and Remove...", s -> true, this::addAndRemove);
    ServerAction delete = new ServerAction("Delete", s -> true, this::delete);

    MenuManager menu = new MenuManager();
    menu.add(newServer);
    menu.add(new Separator());
    actions.forEach(menu::add);
    viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
    IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
    toolBar.add(newServer);
    toolBar.add(start);
    toolBar.add(debug);
    toolBar.add(stop);
    viewer.addSelectionChangedListener(e -> updateActions());
    viewer.addDoubleClickListener(e -> open.run());
    updateActions();

    ServerCore.addServerLifecycleListener(this);
    DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
  }

  private void start(IServer server, String mode) {
    Job.create("Starting " + server.getName(), monitor -> {
      server.start(mode, monitor);
    }).schedule();
  }

  private void addAndRemove(IServer server) {
    List<IModule> all = new ArrayList<>();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      all.addAll(List.of(ServerUtil.getModules(project)));
    }
    ListSelectionDialog dialog = ListSelectionDialog.of(all).contentProvider(ArrayContentProvider.getInstance())
        .labelProvider(new LabelProvider()).preselect((Object[]) server.getModules()).title("Add and Remove")
        .message("Modules configured on " + server.getName() + ":").create(getSite().getShell());
    if (dialog.open() == Window.OK) {
      IModule[] chosen = List.of(dialog.getResult()).toArray(new IModule[0]);
      IServerWorkingCopy workingCopy = server.createWorkingCopy();
      try {
        workingCopy.modifyModules(chosen, server.getModules(), null);
        workingCopy.save(false, null);
      } catch (CoreException e) {
        ErrorDialog.openError(getSite().getShell(), "Add and Remove", null, e.getStatus());
      }
    }
  }

  private void delete(IServer server) {
    if (MessageDialog.openConfirm(getSite().getShell(), "Delete Server", "Delete the server " + server.getName() + "?")) {
      server.stop(true);
      try {
        server.delete();
      } catch (CoreException e) {
        ErrorDialog.openError(getSite().getShell(), "Delete Server", null, e.getStatus());
      }
    }
  }

  private IServer selected() {
    return viewer.getStructuredSelection().getFirstElement() instanceof IServer server ? server : null;
  }

  private void updateActions() {
    actions.forEach(ServerAction::update);
  }

  private void refresh() {
    viewer.getControl().getDisplay().asyncExec(() -> {
      if (!viewer.getControl().isDisposed()) {
        ISelection selection = viewer.getSelection();
        viewer.setInput(ServerCore.getServers());
        viewer.setSelection(selection);
        updateActions();
      }
    });
  }

  @Override
  public void setFocus() {
    viewer.getControl().setFocus();
  }

  @Override
  public void dispose() {
    ServerCore.removeServerLifecycleListener(this);
    DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
    super.dispose();
  }

  @Override
  public void serverAdded(IServer server) {
    refresh();
  }

  @Override
  public void serverChanged(IServer server) {
    refresh();
  }

  @Override
  public void serverRemoved(IServer server) {
    refresh();
  }

  @Override
  public void launchesTerminated(ILaunch[] launches) {
    refresh();
  }

  @Override
  public void launchesAdded(ILaunch[] launches) {
    refresh();
  }

  @Override
  public void launchesChanged(ILaunch[] launches) {
    refresh();
  }

  @Override
  public void launchesRemoved(ILaunch[] launches) {
    refresh();
  }

  /** An action on the selected server, enabled when a server is selected and the condition holds. */
  private class ServerAction extends Action {

    private final Predicate<IServer> enabled;
    private final Consumer<IServer> run;

    ServerAction(String text, Predicate<IServer> enabled, Consumer<IServer> run) {
      super(text);
      this.enabled = enabled;
      this.run = run;
      actions.add(this);
    }

    void update() {
      setEnabled(selected() != null && enabled.test(selected()));
    }

    @Override
    public void run() {
      if (selected() != null) {
        run.accept(selected());
      }
    }
  }
}

/*
 * Drives a toolbar button with a drop-down menu that synchronizes projects configured for remote
 * servers. Clicking the button syncs every such project at once. Opening the drop-down rebuilds
 * the menu each time: one sync-all entry, one entry per project, and a check item for the global
 * sync-on-build preference. Each entry runs a fresh SyncNowAction that is first given a structured
 * selection of projects. The delegate owns the single current Menu and disposes the old one
 * whenever a new menu is made or the delegate is disposed.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.util.StringUtil;

public class SyncNowToolbarAction implements IWorkbenchWindowPulldownDelegate {

  private Menu menu;

  protected final RebelLog log = RebelLog.getInstance(getClass());

  @Override
  public void run(IAction action) {
    log.trace("run()");
    SyncNowAction syncAction = new SyncNowAction();
    // The throwaway action only fills the first argument of selectionChanged; the action that is
    // actually run comes from the toolbar.
    IAction dummy = new Action() {};
    syncAction.selectionChanged(dummy, new StructuredSelection(getRemotingProjects()));
    syncAction.run(action);
  }

  @Override
  public void init(IWorkbenchWindow window) {
    log.trace("init()");
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // unused
  }

  //
  // pulldown menu setup
  //

  @Override
  public Menu getMenu(Control parent) {
    log.trace("getMenu() " + parent.toString());
    // Each call replaces and disposes the previous menu, so only one menu is alive per delegate.
    setMenu(new Menu(parent));
    initMenu();
    return menu;
  }

  private void initMenu() {
    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        Menu m = (Menu) e.widget;
        MenuItem[] items = m.getItems();
        // Old items are disposed on every show so the list matches the projects as they are now.
        // Disposing them also frees their sync icons through the dispose listener added in
        // addToMenu.
        for (int i = 0; i < items.length; i++) {
          items[i].dispose();
        }
        fillMenu(m);
      }
    });
  }

  protected void fillMenu(Menu menu) {
    IProject[] remotingProjects = getRemotingProjects();

    if(remotingProjects.length == 0) {
      fillMenuNoProjects(menu);
    }
    else {
      fillMenuSync(menu, remotingProjects);
    }
  }

  private void fillMenuNoProjects(Menu menu) {
    MenuItem mi = new MenuItem(menu, SWT.PUSH);
    mi.setEnabled(false);
    mi.setText("No projects found with remote server support configured.");
  }

  private void fillMenuSync(Menu menu, IProject[] remotingProjects) {
    IAction projectAction = new SyncMenuAction(" Synchronize all", getRemotingProjects());

    addToMenu(menu, projectAction, true);

    new MenuItem(menu, SWT.SEPARATOR);

    for(IProject project: remotingProjects) {
      String projectName = " Synchronize \"" + StringUtil.ellipsify(project.getName(), 30) + "\"";
      projectAction = new SyncMenuAction(projectName, new Object[]{project});
      addToMenu(menu, projectAction, true);
    }

    // "synchronize on build" global setting
    new MenuItem(menu, SWT.SEPARATOR);
    MenuItem syncOnBuild = new MenuItem(menu, SWT.CHECK);
    syncOnBuild.setText("Synchronize on build");
    syncOnBuild.setSelection(PreferenceReader.isSyncOnBuildGlobal());
    syncOnBuild.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // The toggle flips the stored preference rather than reading the check box, so it relies
        // on the box having been set from that same preference when the menu was filled.
        PreferenceReader.setSyncOnBuildGlobal(!PreferenceReader.isSyncOnBuildGlobal());
      }
    });

  }

  protected void addToMenu(Menu menu, IAction action, boolean addSyncImage) {
    ActionContributionItem item = new ActionContributionItem(action);
    // Index -1 appends the item at the end, which is why the image is then attached to the menu's
    // last item.
    item.fill(menu, -1);

    if(addSyncImage) {
      MenuItem projectLine = menu.getItem(menu.getItemCount() - 1);
      // Each item gets its own image instance, freed when the item is disposed, because SWT images
      // hold native resources that garbage collection does not release.
      final Image syncImage = AbstractUIPlugin.imageDescriptorFromPlugin(
          "org.zeroturnaround.eclipse.remoting",
          "/icons/Sync.png"
      ).createImage();
      projectLine.setImage(syncImage);
      projectLine.addDisposeListener(new DisposeListener() {
        @Override
        public void widgetDisposed(DisposeEvent e) {
          syncImage.dispose();
        }
      });
    }

  }

  private IProject[] getRemotingProjects() {
    List<IProject> remotingProjects = SynchronizationUtil.getRemotingProjectsList();
    return remotingProjects.toArray(new IProject[remotingProjects.size()]);
  }

  private void setMenu(Menu menu) {
    if(this.menu != null) {
      this.menu.dispose();
    }

    this.menu = menu;
  }

  @Override
  public void dispose() {
    // Passing null disposes the current menu, if any, and leaves the field empty.
    setMenu(null);
  }

  /**
   * Menu entry that, when picked, runs a new SyncNowAction on the fixed projects given at
   * construction: either all remoting projects or a single one.
   */
  private class SyncMenuAction extends Action {

    private Object[] remotingProjects;

    private SyncMenuAction(String text, Object[] remotingProjects) {
      super(text);
      this.remotingProjects = remotingProjects;
    }

    @Override
    public void run() {
      SyncNowAction syncAction = new SyncNowAction();
      syncAction.selectionChanged(this, new StructuredSelection(remotingProjects));
      syncAction.run(this);
    }

  }

}

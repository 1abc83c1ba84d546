/*
 * Toolbar pulldown for manual remoting sync. Clicking the button syncs every workspace project
 * that ProjectHelper reports as a remoting project, and the dropdown lists one "Synchronize: name"
 * entry for each such project. Both paths build a fresh SyncNowAction, give it a selection and
 * call its run. The menu is rebuilt each time it is shown, so it reflects the projects as they are
 * at that moment.
 */
package org.zeroturnaround.eclipse.remoting.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

public class SyncNowToolbarAction implements IWorkbenchWindowPulldownDelegate {

	private Menu menu;


	public void run(IAction action) {
		SyncNowAction syncAction = new SyncNowAction();
	    IAction dummy = new Action(){};
		// The throwaway Action takes the enablement that selectionChanged sets. run then gets the
		// real button action and sets its enablement for each element.
		syncAction.selectionChanged(dummy, new StructuredSelection(getRemotingProjects()));
		syncAction.run(action);
	}

	
	public void init(IWorkbenchWindow window) {
	}

	
	public void selectionChanged(IAction action, ISelection selection) {
		
	}
	
	public Menu getMenu(Control parent) {
		// setMenu disposes any earlier menu, so each delegate keeps at most one live menu.
		this.setMenu(new Menu(parent));

		fillMenu(menu);
		initMenu();
		return menu;
	}

	
	/**
	 * Fills the menu with the actions.
	 * 
	 * @param menu
	 *            the menu
	 */
	protected void fillMenu(Menu menu) {

		final IProject[] remotingProjects = getRemotingProjects();

		// With no remoting projects, a disabled placeholder entry is shown instead.
		if (remotingProjects.length == 0) {
			final MenuItem mi = new MenuItem(menu, SWT.PUSH);
			mi.setEnabled(false);
			mi.setText("No JRebel Remoting projects found");
		}
		
		for (final IProject project : remotingProjects) {
			final IAction action = new Action("Synchronize: " + project.getName()) {
				@Override
				public void run() {
					SyncNowAction syncAction = new SyncNowAction();
					// The selection holds only this entry's project. selectionChanged may disable
					// this entry's action if the project no longer reports as a remoting project.
					syncAction.selectionChanged(this, new StructuredSelection(project));
					syncAction.run(this);
				}
			};
			
			addToMenu(menu, action);
		}
	}


	private void addToMenu(Menu menu, IAction action) {

		ActionContributionItem item = new ActionContributionItem(action);
		// An index of -1 appends the item at the end of the menu.
		item.fill(menu, -1);
	}


	private IProject[] getRemotingProjects() {

		IProject[] allProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		
		List<IProject> remotingProjects = new ArrayList<IProject>();
		
		for (IProject project : allProjects) {
			if (ProjectHelper.isJRebelRemotingProject(project)) {
				remotingProjects.add(project);
			}
		}
		
		return remotingProjects.toArray(new IProject[remotingProjects.size()]);
	}


	/**
	 * Initializes the menu.
	 */
	private void initMenu() {

		// Add listener to re-populate the menu each time it is shown
		menu.addMenuListener(new MenuAdapter() {

			public void menuShown(MenuEvent e) {
				Menu m = (Menu) e.widget;
				MenuItem[] items = m.getItems();
				// The old items are disposed before refilling, so entries do not pile up across
				// showings.
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				fillMenu(m);
			}
		});
	}


	private void setMenu(Menu menu) {
		if (this.menu != null) {
			this.menu.dispose();
		}
		this.menu = menu;
	}
	

	public void dispose() {
		// Disposes the current menu, if there is one, and clears the field.
		setMenu(null);
	}

}

package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

/**
 * A row's check box shows whether the launchable starts with the agent; ticking or unticking it
 * changes the launchable through its adaptor. Rows without an adaptor stay unticked.
 */
public class LaunchablesCheckStateAdapter<L, WC> implements ICheckStateAdapter {

  private final ILaunchablesProvider<L, WC> provider;
  private final RebelLaunchablesTable<L, WC> table;

  public LaunchablesCheckStateAdapter(ILaunchablesProvider<L, WC> provider, RebelLaunchablesTable<L, WC> table) {
    this.provider = provider;
    this.table = table;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isChecked(Object element) {
    if (!provider.isLaunchableType(element)) {
      return false;
    }
    IRebelLaunchable<L, WC> adapter = table.getAdapter((L) element);
    return adapter != null && adapter.isJRebelEnabled((L) element);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void checkStateChanged(CheckStateChangedEvent event) {
    Object element = event.getElement();
    IRebelLaunchable<L, WC> adapter = provider.isLaunchableType(element) ? table.getAdapter((L) element) : null;
    if (adapter != null) {
      L launchable = (L) element;
      try {
        provider.bind(adapter, launchable).setJRebelEnabled(event.getChecked());
        RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(table, launchable, event.getChecked());
      } catch (CoreException e) {
        RebelLog.log(e);
        ErrorDialog.openError(table.getShell(), "Agent not changed", "Could not change " + provider.getLabel(launchable), e.getStatus());
      }
      // a change may also change the parent's and the children's rows
      L parent = provider.getParent(launchable);
      table.treeViewer.refresh(parent != null ? parent : launchable, true);
    }
    // shows the state the launchable really has now
    event.getCheckable().setChecked(element, isChecked(element));
  }

}

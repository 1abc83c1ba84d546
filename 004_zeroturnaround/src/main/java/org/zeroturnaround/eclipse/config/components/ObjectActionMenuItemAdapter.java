package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * Adapts the <code>IObjectActionDelegate</code> behavior to a menu item.
 */
public abstract class ObjectActionMenuItemAdapter implements SelectionListener, ISelectionChangedListener,
    MenuListener {
  private final IAction action;
  private final IObjectActionDelegate objectActionDelegate;

  /**
   * Constructs a new instance.
   * @param menu the menu
   * @param menuItem the menu item
   * @param objectActionDelegate the object action delegate
   */
  public ObjectActionMenuItemAdapter(Menu menu, MenuItem menuItem, IObjectActionDelegate objectActionDelegate) {
    // The delegate sees the menu item only through this IAction wrapper.
    this.action = new MenuItemActionAdapter(menuItem);
    this.objectActionDelegate = objectActionDelegate;
    menuItem.addSelectionListener(this);
    menu.addMenuListener(this);
  }

  /**
   * Returns the selection that enables the actions.
   * @return the selection.
   */
  protected abstract IStructuredSelection getSelection();

  /**
   * Hands the delegate the selection current at click time before running it, so the action never
   * works on a selection from an earlier menu opening.
   */
  @Override
  public void widgetSelected(SelectionEvent e) {
    objectActionDelegate.selectionChanged(action, getSelection());
    objectActionDelegate.run(action);
  }

  @Override
  public void widgetDefaultSelected(SelectionEvent e) {}

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    objectActionDelegate.selectionChanged(action, getSelection());
  }

  /**
   * Refreshing the delegate as the menu opens makes any state it sets on the action current before
   * the user sees the item.
   */
  @Override
  public void menuShown(MenuEvent e) {
    objectActionDelegate.selectionChanged(action, getSelection());
  }

  @Override
  public void menuHidden(MenuEvent e) {}
}

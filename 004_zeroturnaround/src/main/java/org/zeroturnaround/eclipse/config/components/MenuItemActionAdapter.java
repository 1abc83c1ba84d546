/*
 * Presents an SWT menu item as a JFace action. Text, checked state and enabled state are read from
 * and written to the menu item directly, so the item, not the action, holds that state.
 */
package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.MenuItem;

public class MenuItemActionAdapter extends Action { // IAction
  private final MenuItem menuItem;

  public MenuItemActionAdapter(MenuItem menuItem) {
    this.menuItem = menuItem;
  }

  public String getText() {
    return menuItem.getText();
  }

  public void setText(String string) {
    menuItem.setText(string);
  }

  public boolean isChecked() {
    return menuItem.getSelection();
  }

  public void setChecked(boolean selected) {
    menuItem.setSelection(selected);
  }

  public boolean isEnabled() {
    return menuItem.isEnabled();
  }

  @Override
  public void setEnabled(boolean enabled) {
    menuItem.setEnabled(enabled);
  }
}

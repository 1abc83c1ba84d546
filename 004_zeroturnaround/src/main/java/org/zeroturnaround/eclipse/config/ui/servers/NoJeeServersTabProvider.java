/*
 * Provides a fallback servers tab that only shows a fixed "No Java EE servers found." label.
 * createTab puts that label into a new tab item and returns a tab object that reports no servers.
 * createControl puts the same label straight into a parent. The provider knows no container roots
 * and always reports itself enabled.
 */
package org.zeroturnaround.eclipse.config.ui.servers;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTab;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;

/**
 * Stands in for the Java EE servers list when no bundle contributes one: it says that there are no
 * such servers.
 */
public class NoJeeServersTabProvider implements IConfigCenterServersTabProvider {

  /**
   * The blank lines around the text pad the label vertically.
   */
  private static final String NO_SERVERS = "\nNo Java EE servers found.\n\n";

  @Override
  public IConfigCenterServersTab createTab(CTabFolder tabFolder) {
    final CTabItem item = new CTabItem(tabFolder, SWT.NONE);
    item.setText("Java EE Servers");
    final Label label = createLabel(tabFolder);
    item.setControl(label);
    // The returned object reports no servers, and its dispose releases only the label, not the tab
    // item.
    return new IConfigCenterServersTab() {
      public boolean hasAnyServers() {
        return false;
      }

      public CTabItem getTabItem() {
        return item;
      }

      public void dispose() {
        label.dispose();
      }
    };
  }

  @Override
  public void createControl(Composite parent) {
    createLabel(parent);
  }

  private Label createLabel(Composite parent) {
    Label label = new Label(parent, SWT.NONE);
    label.setText(NO_SERVERS);
    // Takes the parent's background so the label matches its surroundings.
    label.setBackground(parent.getBackground());
    return label;
  }

  @Override
  public int priority() {
    return 100;
  }

  @Override
  public Set<File> getKnownContainerRoots() {
    return Collections.emptySet();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

}

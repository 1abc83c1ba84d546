/*
 * Contributes the servers tab to the configuration center. Its title and content depend on whether
 * a MyEclipse bundle is installed. Otherwise the content is a WTPServersTab backed by
 * WTPServerLaunchablesProvider, or a plain label when no servers exist. The returned tab reports
 * server presence live from ServerCore and disposes its content. The provider also collects the
 * runtime install directories of all servers.
 */
package org.zeroturnaround.eclipse.wtp.ui.config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTab;
import org.zeroturnaround.eclipse.config.extension.IConfigCenterServersTabProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.ILaunchablesProvider;
import org.zeroturnaround.eclipse.ui.SWTUtil;

public class WTPServersTabProvider implements IConfigCenterServersTabProvider {

  /**
   * The bundle lookup runs once, when the class loads, and decides both the tab title and its
   * content.
   */
  private static final boolean IS_MYECLIPSE = Platform.getBundle("com.genuitec.eclipse.easie.core") != null;

  @Override
  public IConfigCenterServersTab createTab(CTabFolder tabFolder) {
    final CTabItem tbtmWtpServers = new CTabItem(tabFolder, SWT.NONE);

    if (IS_MYECLIPSE) {
      tbtmWtpServers.setText("MyEclipse Server Connectors");
    } else {
      tbtmWtpServers.setText("Eclipse Java EE Servers");
    }

    // The content is chosen once, here. A "no servers" label stays in place even if servers are
    // added later.
    final Control tabContent = createTabContents(tabFolder);
    tbtmWtpServers.setControl(tabContent);

    return new IConfigCenterServersTab() {

      public boolean hasAnyServers() {
        // Asked afresh on each call, so the answer can differ from what the content showed when
        // the tab was built.
        if (ServerCore.getServers().length > 0) {
          return true;
        } else {
          return false;
        }
      }

      public CTabItem getTabItem() {
        return tbtmWtpServers;
      }

      public void dispose() {
        tabContent.dispose();
      }

    };
  }

  public int priority() {
    return 100;
  }

  @Override
  public Set<File> getKnownContainerRoots() {
    Set<File> result = new HashSet<>();
    // A server whose runtime or location is missing throws and is skipped without notice. The set
    // removes duplicates when servers share a runtime directory.
    for (IServer server: ServerCore.getServers()) {
      try {
        IPath location = server.getRuntime().getLocation();
        result.add(location.toFile());
      } catch (Exception e) {}
    }
    return result;
  }

  public boolean isEnabled() {
    return true;
  }

  private Control createTabContents(Composite parent) {

    if (IS_MYECLIPSE) {
      return new MyEclipseServersTab(parent, SWT.NONE);
    }

    ILaunchablesProvider<IServer, IServerWorkingCopy> provider = new WTPServerLaunchablesProvider();
    // With zero servers, an italic placeholder label replaces the table.
    if (provider.getLaunchables().length == 0) {
      Label lbl = new Label(parent, SWT.NONE);
      lbl.setText("\nNo Java EE servers found.\n\n");
      SWTUtil.setFontStyle(lbl, SWT.ITALIC);
      return lbl;
    }
    return new WTPServersTab(parent, SWT.NONE, provider);
  }

  /**
   * Builds the same content under the given parent without a tab item, and ignores the returned
   * control.
   */
  public void createControl(Composite parent) {
    createTabContents(parent);
  }
}

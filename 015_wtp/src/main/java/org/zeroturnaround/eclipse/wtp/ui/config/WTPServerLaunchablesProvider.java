/*
 * Feeds the configuration center's launchables table with every WTP server as a flat list: no
 * parents and no children. Each row is labelled with the server name and drawn with its
 * server-type icon. Adaptors come from RebelServerProviders and are bound through
 * ServerLaunchables.
 */
package org.zeroturnaround.eclipse.wtp.ui.config;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.ui.internal.ImageResource;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;
import org.zeroturnaround.eclipse.config.ui.launchables.ILaunchablesProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.RebelLaunchablesTable;
import org.zeroturnaround.eclipse.launching.IBoundRebelLaunchable;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;

public class WTPServerLaunchablesProvider implements ILaunchablesProvider<IServer, IServerWorkingCopy> {

  public IServer[] getLaunchables() {
    // The array is taken from ServerCore on each call, so newly added servers appear on the next
    // refresh.
    return ServerCore.getServers();
  }

  public boolean isLaunchableType(Object object) {
    return object instanceof IServer;
  }

  /**
   * May yield null when no provider handles the server; JRebelServerEditorSection checks for that
   * case.
   */
  public IRebelLaunchable<IServer, IServerWorkingCopy> getAdapter(IServer launchable) {
    return RebelServerProviders.createRebelServer(launchable);
  }

  public IBoundRebelLaunchable<IServer, IServerWorkingCopy> bind(IRebelLaunchable<IServer, IServerWorkingCopy> adapter, IServer launchable) {
    // The cast holds for adapters produced by getAdapter above, which come from
    // RebelServerProviders as IRebelServer.
    return ServerLaunchables.bind(launchable, (IRebelServer)adapter);
  }

  public boolean hasChildren(IServer launchable) {
    return false;
  }

  public IServer[] getChildren(IServer launchable) {
    return new IServer[0];
  }

  public IServer getParent(IServer launchable) {
    return null;
  }

  public String getLabel(IServer launchable) {
    return launchable.getName();
  }

  /**
   * A NullPointerException from a missing server type or image descriptor falls back to the
   * missing-image icon. Each call creates a new Image, which the caller must dispose.
   */
  public Image getImage(IServer launchable) {
    try {
      final ImageDescriptor imageD = ImageResource.getImageDescriptor(launchable.getServerType().getId());
      return imageD.createImage();
    } catch(NullPointerException ex) {
      return ImageDescriptor.getMissingImageDescriptor().createImage();
    }
  }

  /**
   * Any failure opening the editor ends in a generic error dialog on the active shell. The table
   * argument is not used.
   */
  public void openLaunchableUI(RebelLaunchablesTable<IServer, IServerWorkingCopy> table, IServer launchable) {
    try {
      ServerUIPlugin.editServer(launchable);
    } catch (Exception e1) {
      MessageDialog.openError(Display.getDefault().getActiveShell(), "Error opening server", "An error occured while opening the server editor");
    }
  }
}

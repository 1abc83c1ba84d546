/*
 * Supplies the config center's external-server table with nodes, adapters and an edit action,
 * backed by servers.xml in the user home directory. getLaunchables reloads the stored list into
 * loadedServers and wraps each entry in a new ExternalServer. The table then asks for each node's
 * children, label and adapter. openLaunchableUI edits one server in a wizard, replaces it in
 * loadedServers and saves the list. loadedServers is shared with the search UI and stays null
 * until getLaunchables runs.
 */
package org.zeroturnaround.eclipse.servers.ui.configcenter;

import com.talnolio.serversetup.ide.store.ExternalServerStore;
import com.talnolio.serversetup.ide.store.ServerWithDomains;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.config.ui.launchables.ILaunchablesProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.LaunchablesContentProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.RebelLaunchablesTable;
import org.zeroturnaround.eclipse.launching.IBoundRebelLaunchable;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.eclipse.servers.BoundRebelExternalServer;
import org.zeroturnaround.eclipse.servers.ExternalServer;
import org.zeroturnaround.eclipse.servers.ExternalServerDomain;
import org.zeroturnaround.eclipse.servers.IServerOrDomain;
import org.zeroturnaround.eclipse.servers.RebelExternalServer;
import org.zeroturnaround.eclipse.servers.ui.wizard.ExternalServerWizard;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class ExternalServerLaunchablesProvider implements ILaunchablesProvider<IServerOrDomain, IServerOrDomain> {

  final ExternalServerStore store =
      new ExternalServerStore(new File(JRebelCommon.getUserHomeDir(), "servers.xml"));
  List<ServerWithDomains> loadedServers;

  public boolean isLaunchableType(Object object) {
    return object instanceof IServerOrDomain;
  }

  public IServerOrDomain[] getLaunchables() {
    List<IServerOrDomain> servers = new ArrayList<IServerOrDomain>();
    try {
      // Every call rereads the file, so fresh ExternalServer objects replace earlier ones and
      // their domain selections start empty.
      loadedServers = store.load();
    } catch (RuntimeException e) {
      String message = new StringBuilder("Failed to load external server list from ")
        .append(store.getLocationAbsolutePath()).append(" file.").toString();
      // The failure is logged twice, at debug level and to the Eclipse error log, then rethrown
      // with the file path in its message.
      RebelLog.getInstance(getClass()).debug(message);
      RebelLog.eclipseError(message, e);

      throw new LaunchablesProviderException(message, e);
    }

    for (ServerWithDomains serverWithDomains : loadedServers) {
      ExternalServer server = new ExternalServer(serverWithDomains.info, serverWithDomains.domains);
      servers.add(server);
    }

    return servers.toArray(new IServerOrDomain[servers.size()]);
  }

  public IRebelLaunchable<IServerOrDomain, IServerOrDomain> getAdapter(IServerOrDomain launchable) {
    ExternalServer server;
    boolean domainRootExists;
    // Server rows skip the domain folder check, and any other node is treated as a domain node.
    if (launchable instanceof ExternalServer) {
      server = (ExternalServer) launchable;
      domainRootExists = true;
    } else {
      server = ((ExternalServerDomain) launchable).getParent();
      domainRootExists = ((ExternalServerDomain) launchable).getDomain().location.exists();
    }

    boolean serverRootExists = server.getInfo().getRoot().exists();
    boolean hasMod = server.getMod() != null;

    // All three must hold. A missing server root, a missing domain folder or no modifier gives
    // null instead of an adapter.
    return (serverRootExists && domainRootExists && hasMod) ? new RebelExternalServer() : null;
  }

  public IBoundRebelLaunchable<IServerOrDomain, IServerOrDomain> bind(
      IRebelLaunchable<IServerOrDomain, IServerOrDomain> adapter, IServerOrDomain launchable) {
    // Binding keeps the live node as the working copy.
    return new BoundRebelExternalServer(launchable, adapter);
  }

  public boolean hasChildren(IServerOrDomain launchable) {
    // Only domain-based servers have children, so other servers and every domain node report none.
    return !launchable.getChildren().isEmpty();
  }

  public IServerOrDomain[] getChildren(IServerOrDomain launchable) {
    List<ExternalServerDomain> children = launchable.getChildren();
    return children.toArray(new IServerOrDomain[children.size()]);
  }

  public IServerOrDomain getParent(IServerOrDomain launchable) {
    return launchable.getParent();
  }

  public String getLabel(IServerOrDomain launchable) {
    return launchable.getName();
  }

  public Image getImage(IServerOrDomain launchable) {
    // No icon is provided for any node.
    return null;
  }

  public void openLaunchableUI(final RebelLaunchablesTable<IServerOrDomain, IServerOrDomain> table, IServerOrDomain launchable) {
    // A domain row opens the wizard for its whole server.
    ExternalServer server = launchable.getServer();

    ExternalServerWizard wizard = new ExternalServerWizard();
    wizard.setInitial(new ServerWithDomains(server.getInfo(), server.getDomains()));
    WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
    if (dialog.open() == Window.OK) {
      ServerWithDomains newServer = wizard.getResult();
      List<ServerWithDomains> newList = new ArrayList<ServerWithDomains>();
      // Entries are matched by root path: the edited server replaces the entry with an equal root,
      // and the others keep their place. If the wizard changed the root so nothing matches, the
      // list is saved unchanged.
      for (ServerWithDomains oldServer : loadedServers) {
        if (oldServer.info.getRoot().equals(newServer.info.getRoot())) {
          newList.add(newServer);
        } else {
          newList.add(oldServer);
        }
      }
      loadedServers = newList;
      store.save(loadedServers);
      // Setting the input back to ROOT rebuilds the table from the provider.
      table.setInput(LaunchablesContentProvider.ROOT);
    }
  }

  public class LaunchablesProviderException extends RuntimeException {

    public LaunchablesProviderException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}

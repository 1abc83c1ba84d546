package org.zeroturnaround.eclipse.servers.ui.configcenter;

import com.talnolio.serversetup.ide.store.ServerWithDomains;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.config.ui.launchables.LaunchablesContentProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.RebelLaunchablesTable;
import org.zeroturnaround.eclipse.servers.IServerOrDomain;
import org.zeroturnaround.eclipse.servers.ui.wizard.ExternalServerWizard;

/**
 * The servers started outside the IDE, kept in servers.xml, each with a check box that sets the
 * agent up in the server's own files. Add... configures one more server with the wizard, Search...
 * adds every server found in a folder, double-click edits a server.
 */
public class ExternalServersTab extends RebelLaunchablesTable<IServerOrDomain, IServerOrDomain> {

  public ExternalServersTab(Composite parent, int style, ExternalServerLaunchablesProvider provider) {
    super(parent, style, provider);
  }

  private ExternalServerLaunchablesProvider externalServers() {
    return (ExternalServerLaunchablesProvider) provider;
  }

  @Override
  protected void createButtons(Composite buttonsContainer) {
    Button add = toolkit.createButton(buttonsContainer, "Add...", SWT.PUSH);
    add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    add.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> addServer()));
    Button search = toolkit.createButton(buttonsContainer, "Search...", SWT.PUSH);
    search.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    search.setToolTipText("Add every server found in a folder");
    search.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> ContainerSearchUI.openSearch(getShell(), externalServers(), this)));
  }

  /**
   * The wizard's server takes the place of a listed one with the same root.
   */
  private void addServer() {
    ExternalServerWizard wizard = new ExternalServerWizard();
    if (new WizardDialog(getShell(), wizard).open() == Window.OK) {
      ServerWithDomains server = wizard.getResult();
      externalServers().loadedServers.removeIf(listed -> listed.info.getRoot().equals(server.info.getRoot()));
      externalServers().loadedServers.add(server);
      storeAndUpdateServers();
    }
  }

  /**
   * Saves the provider's servers to servers.xml and shows them.
   */
  public void storeAndUpdateServers() {
    externalServers().store.save(externalServers().loadedServers);
    setInput(LaunchablesContentProvider.ROOT);
  }

}

/*
 * Builds a four-column table of remote servers: one header row, then one TableRowGrid per server
 * from the configurations. The grid registers itself as listener on every row and maps row events
 * onto the shared RemoteServerConfigurations. A checkbox toggle reports a sync change, delete asks
 * for confirmation first, and edit opens a RemoteServerDialog.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.ui.remoteservers.RemoteServerDialog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RemoteServerGrid extends JRebelConfigurationGrid implements TableRowGrid.RowListner {
  private static final Log log = Log.getInstance(RemoteServerGrid.class);

  public static final String ENABLE_SYNC_TOOLTIP = "Enable JRebel synchronization";
  private final RemoteServerConfigurations remoteServerConfigurations;

  public RemoteServerGrid(Composite parent, RemoteServerConfigurations remoteServerConfigurations) {
    // Four columns match the cells each row adds (checkbox, name, edit, delete) and the header's
    // icon, text and two spacers.
    super(parent, 4);
    this.remoteServerConfigurations = remoteServerConfigurations;

    // Rows are built once here; later changes to the list do not add or remove rows in this grid.
    List<RemoteServerConfiguration> servers = remoteServerConfigurations.getInstanceServers();
    addHeader(container, "Server");
    for (RemoteServerConfiguration server : servers) {
      addRow(container, server);
    }
  }


  private void addHeader(Composite parent, String text) {
    new SpacedIcon(parent, "org.zeroturnaround.eclipse", "/icons/zt-cloud-icon.png", SWT.COLOR_WIDGET_BACKGROUND,
        ENABLE_SYNC_TOOLTIP);

    new SpacedTextLabel(parent, SWT.COLOR_WIDGET_BACKGROUND).setText(text);

    addSpacerHeaderCell(parent);
    addSpacerHeaderCell(parent);
  }



  private TableRowGrid addRow(Composite parent, RemoteServerConfiguration server) {
    TableRowGrid row = new TableRowGrid(parent, server, ENABLE_SYNC_TOOLTIP);
    row.addListner(this);
    return row;
  }

  /**
   * The row has already written the new flag to its server, so only the shared change notification
   * is needed and selected goes unused.
   */
  public void onSyncEnabledSelectionChange(TableRowGrid emitter, boolean selected) {
    remoteServerConfigurations.syncEnabledChanged();
  }


  public void onDelete(TableRowGrid row) {
    log.trace("RemoteServerGrid.onDelete() " + row.getServer());
    // Blocks until the user answers; row.toString() supplies the server's name or URL.
    boolean confirm = MessageDialog.openQuestion(container.getShell(), "JRebel",
        "Are you sure you want to delete remote server " + row.toString() + "?");
    if (confirm) {
      // Only the configuration is changed; this grid removes no row widgets itself.
      remoteServerConfigurations.deleteServer(row.getServer());
    }
  }


  public void onEdit(TableRowGrid row) {
    log.trace("RemoteServerGrid.onEdit() " + row.getServer());
    // Opens the dialog on the row's own server object; the dialog's return value is ignored.
    new RemoteServerDialog(container.getShell(), row.getServer()).open();
  }

}

/*
 * Holds one remote server as a table row but is not a widget itself; it adds four cells straight
 * into the parent grid: a sync checkbox, the name label, an edit icon and a delete icon. A
 * checkbox change first writes the flag to the server and then notifies every registered
 * RowListner. Clicks on the edit or delete icon are only forwarded to the listeners, so the row
 * does nothing on its own.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.jrebel.client.logger.Log;

public class TableRowGrid {
  private static final Log log = Log.getInstance(TableRowGrid.class);
  
  private final RemoteServerConfiguration server;
  private SpacedButton syncEnabledCheckbox;
  /**
   * Listeners run in the order they were added, and one added twice is called twice.
   */
  private ArrayList<RowListner> rowListeners = new ArrayList<RowListner>();

  public TableRowGrid(Composite parent, RemoteServerConfiguration server, String enableSyncTooltip) {
    super();
    this.server = server;

    //***** Checkbox
    syncEnabledCheckbox = new SpacedButton(parent, SWT.CHECK, enableSyncTooltip);
    // The checkbox starts from the server's stored flag.
    syncEnabledCheckbox.setSelection(server.isSyncEnabled());
    syncEnabledCheckbox.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) { TableRowGrid.this.widgetSelected(); }
    });
    
    //***** Label
    new SpacedTextLabel(parent, SWT.COLOR_WHITE).setText(server.getNameOrUrl());

    //***** Edit button 
    new SpacedIcon(parent, "org.zeroturnaround.eclipse.config", "icons/edit_16x16.png", SWT.COLOR_WHITE, "Edit", new Runnable() {
      public void run() { onEdit(); }
    });

    //***** Delete button    
    new SpacedIcon(parent, "org.zeroturnaround.eclipse.config", "icons/close_16x16.png", SWT.COLOR_WHITE, "Remove", new Runnable() {
      public void run() { onDelete(); }
    });
  }


  public RemoteServerConfiguration getServer() {
    return server;
  }

  protected void widgetSelected() {
    boolean syncEnabled = syncEnabledCheckbox.getSelection();
    log.trace("Remote server [" + server.getNameOrUrl() + "] sync enabled: " + syncEnabled);
    // The server is updated before the listeners run, so they see the new value.
    server.setSyncEnabled(syncEnabled);

    for (RowListner rowListner : rowListeners) {
      rowListner.onSyncEnabledSelectionChange(this, syncEnabled);
    }
  }


  protected void onDelete() {
    // Deletion, confirmation and widget cleanup are all left to the listeners.
    for (RowListner rowListner : rowListeners) {
      rowListner.onDelete(this);
    }
  }

  protected void onEdit() {
    for (RowListner rowListner : rowListeners) {
      rowListner.onEdit(this);
    }
  }

  public void addListner(RowListner listner) {
    rowListeners.add(listner);
  }


  public interface RowListner {
    public void onSyncEnabledSelectionChange(TableRowGrid row, boolean selected);
    public void onDelete(TableRowGrid row);
    public void onEdit(TableRowGrid row);
  }

  /**
   * The listeners use this text in messages, for example the delete confirmation.
   */
  @Override
  public String toString() {
    return server.getNameOrUrl();
  }

}

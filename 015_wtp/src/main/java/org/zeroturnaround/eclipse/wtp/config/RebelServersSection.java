/*
 * Builds a form panel that lists every WTP server in a checkbox table, where checking a row turns
 * JRebel on or off for that server through a per-server adaptor. The content provider asks
 * ServerCore for the servers on each refresh and shows one placeholder row when there are none.
 * Check state is read from and written to adaptors that getAdaptor creates lazily and caches. A
 * server lifecycle listener and a JRebel service listener are registered in the constructor and
 * removed on dispose, and they refresh rows when servers or enablement change elsewhere.
 * Double-click and a context menu open the server editor, and the menu's toggle goes through the
 * same check-state handler as the checkboxes.
 */
package org.zeroturnaround.eclipse.wtp.config;

import java.util.IdentityHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.ui.internal.ImageResource;
import org.eclipse.wst.server.ui.internal.ServerUIPlugin;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.config.components.ZTCheckboxTableViewer;
import org.zeroturnaround.eclipse.jrebel.events.JRebelEnablementChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeAdapter;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeListener;
import org.zeroturnaround.eclipse.wtp.config.servers.RebelServerAdaptor;

public class RebelServersSection extends Composite {

  /**
   * Keyed by object identity, not equals(). Servers whose adaptor creation returned null map to
   * RebelServerAdaptor.NO_ADAPTOR, so creation is not retried on every label or check lookup.
   */
  private final IdentityHashMap<IServer, RebelServerAdaptor> adaptors = new IdentityHashMap<IServer, RebelServerAdaptor>();

  /**
   * A placeholder row shown when ServerCore reports no servers. The label provider and menu detect
   * it by identity or by failing the IServer instanceof test.
   */
  private final static Object NO_SERVERS = new Object();
  
  /**
   * Each callback posts its work to the display with asyncExec, so the viewer is only touched on
   * the UI thread, whatever thread ServerCore calls from.
   */
  private final class ServerLifecycleListener implements IServerLifecycleListener {
    private final ZTCheckboxTableViewer tableViewer;
    private ServerLifecycleListener(ZTCheckboxTableViewer tableViewer) {
      this.tableViewer = tableViewer;
    }
    @Override
    public void serverRemoved(final IServer server) {
              getDisplay().asyncExec(new Runnable() {
            @Override public void run() {
              tableViewer.refresh();
            }
      });
    }
    @Override
    public void serverChanged(final IServer server) {
      getDisplay().asyncExec(new Runnable() {
        @Override public void run() {
          tableViewer.refresh();
        }
      });
    }
    @Override
    public void serverAdded(final IServer server) {
      // For a newly added server that has an adaptor, JRebel is switched on before the row is
      // first drawn, so it appears checked. Servers without an adaptor are only refreshed.
      getDisplay().asyncExec(new Runnable() {
        @Override public void run() {
          RebelServerAdaptor adaptor = RebelServersSection.this.getAdaptor(server);
          if (adaptor != null) {
            adaptor.setJRebelEnabled(true);
          }
          tableViewer.refresh();
        }
      });
    }
  }
  /**
   * Display.getCurrent() means the constructor must run on the UI thread. The toolkit is owned
   * here and disposed in the dispose listener.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private Table serversTable;
  private ServerLifecycleListener serverLifecycleListener;
  private JRebelServiceChangeListener jrebelServiceListener;
  private Composite serverButtonsContainer;

  public Composite getServerButtonsContainer() {
    return serverButtonsContainer;
  }

  /**
   * Create the composite.
   */
  public RebelServersSection(Composite parent, int style) {
    super(parent, style);

    // Unregistering both listeners stops ServerCore and the JRebel service from calling refresh on
    // a disposed viewer after the panel closes.
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        ServerCore.removeServerLifecycleListener(serverLifecycleListener);
        RebelPlugin.getJRebelService().removeListener(jrebelServiceListener);
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));
    final ZTCheckboxTableViewer tableViewer = new ZTCheckboxTableViewer(this, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
    tableViewer.setContentProvider(new IStructuredContentProvider() {

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

      }

      @Override
      public void dispose() {

      }

      @Override
      public Object[] getElements(Object inputElement) {
        // The input is ignored and the list is fetched fresh on each refresh. For example, with
        // zero servers the result is the one-element array {NO_SERVERS}, so the table shows the
        // hint row instead of staying empty.
        IServer[] servers = ServerCore.getServers();
        if (servers.length == 0) {
          return new Object[] {NO_SERVERS};
        }
        return servers;
      }
    });
    serversTable = tableViewer.getTable();
    GridData gd_serversTable = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    gd_serversTable.minimumHeight = 90;
    serversTable.setLayoutData(gd_serversTable);
    serversTable.setLinesVisible(true);
    serversTable.setHeaderVisible(true);
    toolkit.paintBordersFor(serversTable);

    // Check state is never stored in the table; it is derived from the adaptor each time. A
    // missing adaptor, the placeholder row, or any exception while reading enablement all show as
    // unchecked.
    final ICheckStateAdapter checkStateAdapter = new ICheckStateAdapter() {
      @Override public boolean isChecked(Object element) {
        if (element instanceof IServer) {
          IServer server = (IServer) element;
          RebelServerAdaptor adaptor = getAdaptor(server);
          try {
            if (adaptor != null && adaptor.isJRebelEnabled()) {
              return true;
            } else {
              return false;
            }
          } catch (Exception e) {
            return false;
          }
        }
        return false;
      }
      @Override public void checkStateChanged(final CheckStateChangedEvent event) {
        // showWhile runs the runnable synchronously with a busy cursor, because changing
        // enablement through the adaptor may take a while.
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
          @Override
          public void run() {
            boolean checked = event.getChecked();
            RebelServerAdaptor adaptor = null;
            if (event.getElement() instanceof IServer) {
              adaptor = getAdaptor((IServer) event.getElement());
            }
            if (adaptor != null) {
              adaptor.setJRebelEnabled(checked);

              // Passing this panel as the event source lets the service listener below skip its
              // own change instead of refreshing twice.
              RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(RebelServersSection.this, event.getElement(), checked);
            } else {
              // Servers without an adaptor cannot be enabled
              ICheckable checkable = event.getCheckable();
              // Undoes the user's tick, so a server that cannot host JRebel never stays checked.
              checkable.setChecked(event.getElement(), false);
            }
          }
        });
      }
    };
    tableViewer.setCheckStateAdapter(checkStateAdapter);

    tableViewer.addOpenListener(new IOpenListener() {
      public void open(OpenEvent event) {
        // The cast assumes the viewer's structured selection. Any failure, including one from the
        // server editor, is reported in a dialog rather than propagated.
        try {
          IStructuredSelection sel = (IStructuredSelection)event.getSelection();
          Object data = sel.getFirstElement();
          if (!(data instanceof IServer)) {
            return;
          }
          IServer server = (IServer)data;
          ServerUIPlugin.editServer(server);
        } catch (Exception e) {
          MessageDialog.openError(getShell(), "Error opening server", "An error occured while opening the server editor");
        }
      }
    });

    TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
      public Image getImage(Object element) {
        try {
          if (!(element instanceof IServer)) {
            return null;
          }
          IServer server = (IServer) element;
          // The icon is looked up by server type id. A null server type or an unresolved
          // descriptor raises the NullPointerException that the catch turns into the missing-image
          // icon.
          return ResourceManager.getImage(ImageResource.getImageDescriptor(server.getServerType().getId()));
        } catch (NullPointerException e) {
          // Fall back to the missing image when the server type image can't be resolved
          return ResourceManager.getImage(ImageDescriptor.getMissingImageDescriptor());
        }
      }
      public String getText(Object element) {
        if (element instanceof IServer) {
          IServer server = (IServer) element;
          return server.getName();
        }
        if (element == NO_SERVERS) {
          return "Click Add Server to configure servers";
        }
        return element == null ? "" : element.toString();
      }

      public Color getForeground(Object element) {
        if (element instanceof IServer) {
          IServer server = (IServer) element;
          // Servers without an adaptor are greyed to signal that they cannot be checked, and the
          // placeholder row gets the same colour.
          if (getAdaptor(server) == null) {
            return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
          }
        }
        if (element == NO_SERVERS) {
          return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
        }
        return null;
      }
      public int getToolTipDisplayDelayTime(Object object){
        return 1000;
      }
      public String getToolTipText(Object element){
        return "Right click to see more options";
      }
    });
    TableColumn tblclmnServerJrebel = tableViewerColumn.getColumn();
    tblclmnServerJrebel.setWidth(278);
    tblclmnServerJrebel.setText("JRebel Enabled / Server");

    Label lblNoteWhenYou = toolkit.createLabel(this, "Note: Automatic publishing will be disabled when JRebel is enabled.", SWT.NONE);
    lblNoteWhenYou.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));

    serverButtonsContainer = toolkit.createComposite(this, SWT.NONE);
    toolkit.paintBordersFor(serverButtonsContainer);
    serverButtonsContainer.setLayout(new GridLayout(4, false));

    // The container has a four-column grid. The button and the following empty label fill its
    // first two cells, and callers can fetch it through getServerButtonsContainer to add more.
    createButtons(serverButtonsContainer);
    new Label(serverButtonsContainer, SWT.NONE);

    // The content provider ignores the input, any non-null object will do
    Object input = new Object();
    // setInput triggers the first getElements call, so the content provider must already be set.
    tableViewer.setInput(input);

    // Only created here. It is registered with ServerCore further down, after the menu wiring is
    // in place.
    serverLifecycleListener = new ServerLifecycleListener(tableViewer);

    Menu menu = new Menu(serversTable);
    serversTable.setMenu(menu);

    final MenuItem mntmOpenServerEditor = new MenuItem(menu, SWT.NONE);
    mntmOpenServerEditor.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        try {
          IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
          Object data = sel.getFirstElement();
          if (!(data instanceof IServer)) {
            return;
          }
          IServer server = (IServer)data;
          ServerUIPlugin.editServer(server);
        } catch (Exception e1) {
          MessageDialog.openError(getShell(), "Error opening server", "An error occured while opening the server editor");
        }
      }
    });
    mntmOpenServerEditor.setText("Open");

    final MenuItem mntmJrebelEnabled = new MenuItem(menu, SWT.CHECK);
    mntmJrebelEnabled.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse", "icons/jrebel_16x16.png"));
    mntmJrebelEnabled.setText("JRebel Enabled");
    // Keeps the menu's check item in step with the first selected server, so the context menu
    // shows that server's current enablement.
    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        try {
          IStructuredSelection sel = (IStructuredSelection)event.getSelection();
          Object data = sel.getFirstElement();
          if (!(data instanceof IServer)) {
            return;
          }
          final IServer server = (IServer)data;
          final RebelServerAdaptor adaptor = getAdaptor(server);
          mntmJrebelEnabled.setSelection(adaptor != null && adaptor.isJRebelEnabled());
        } catch (Exception e) {
          MessageDialog.openError(getShell(), "Error enabling JRebel on the server", "An error occured while enabling JRebel on the server");
        }
      }
    });
    // The toggle flips the viewer's own check state, not the menu item's, and then calls the
    // adapter directly so the adaptor and the service are updated the same way as a checkbox
    // click. For example, a checked server gets newState false, is unchecked, and JRebel is
    // disabled.
    mntmJrebelEnabled.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        final IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
        final Object data = sel.getFirstElement();
        if (!(data instanceof IServer)) {
          return;
        }
        IServer server = (IServer)data;
        final RebelServerAdaptor adaptor = getAdaptor(server);
        if (adaptor == null) {
          // With no adaptor, the row is forced unchecked and the handler takes its revert path.
          tableViewer.setChecked(server, false);
          checkStateAdapter.checkStateChanged(new CheckStateChangedEvent(tableViewer, server, false));
        } else {
          boolean newState = !tableViewer.getChecked(server);
          tableViewer.setChecked(server, newState);
          checkStateAdapter.checkStateChanged(new CheckStateChangedEvent(tableViewer, server, newState));
        }
      }
    });

    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        final IStructuredSelection sel = (IStructuredSelection)tableViewer.getSelection();
        Object data = sel.getFirstElement();
        // Disables both items when nothing is selected or the placeholder row is selected, because
        // their handlers act only on an IServer.
        boolean enableMenu = (data instanceof IServer);
        mntmJrebelEnabled.setEnabled(enableMenu);
        mntmOpenServerEditor.setEnabled(enableMenu);
      }
    });

    ServerCore.addServerLifecycleListener(serverLifecycleListener);

    jrebelServiceListener = new JRebelServiceChangeAdapter() {
      @Override public void rebelEnabledChanged(JRebelEnablementChangedEvent event) {
        // Skips events this panel fired itself in checkStateChanged; the row is already up to
        // date.
        if (event.source == RebelServersSection.this) {
          return;
        }
        if (event.launchable instanceof IServer) {
          getDisplay().asyncExec(new Runnable() {
            @Override public void run() {
              // refresh(element, true) also updates labels, so the check state and text are
              // re-read from the adaptor.
              tableViewer.refresh(event.launchable, true);
            }
          });
        }
        if (event.launchable instanceof ILaunchConfiguration) {
          try {
            // A launch configuration is matched to a server through its "server-id" attribute. The
            // first server with an equal id is refreshed, and the loop stops there.
            String serverId = ((ILaunchConfiguration)event.launchable).getAttribute("server-id", "");
            for (IServer server : ServerCore.getServers()) {
              String servId = server.getId();
              if (servId.equals(serverId)) {
                tableViewer.refresh(server);
                break;
              }
            }
          } catch (CoreException e) {
            RebelLog.log(e);
          }
        }
      }
    };
    RebelPlugin.getJRebelService().addListener(jrebelServiceListener);
  }

  /**
   * Adds the single "Add Server" button, which opens the WTP new-server wizard. A server created
   * there reaches the table through serverAdded.
   */
  private void createButtons(Composite composite) {
    final Button btnAddServer = toolkit.createButton(composite, "Add Server", SWT.NONE);
    btnAddServer.setImage(ResourceManager.getPluginImage("org.eclipse.wst.server.ui", "/icons/etool16/wiz_new_server.gif"));
    btnAddServer.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        ServerUIPlugin.showNewServerWizard(getShell(), null, null, null);
      }
    });
  }


  /**
   * Looks the server up in the cache first, creating and caching an adaptor on a miss. For
   * example, on the first call for a server where create returns null, NO_ADAPTOR is stored and
   * null is returned; later calls find NO_ADAPTOR, skip create, and return null again. Callers
   * therefore only ever see a real adaptor or null.
   */
  public RebelServerAdaptor getAdaptor(IServer server) {
    RebelServerAdaptor adaptor = adaptors.get(server);
    if (adaptor == null) {
      adaptor = RebelServerAdaptor.create(server);
      if (adaptor == null) {
        adaptors.put(server, RebelServerAdaptor.NO_ADAPTOR);
      } else {
        adaptors.put(server, adaptor);
      }
    }
    if (adaptor == null || adaptor == RebelServerAdaptor.NO_ADAPTOR) {
      return null;
    }
    return adaptor;
  }

}

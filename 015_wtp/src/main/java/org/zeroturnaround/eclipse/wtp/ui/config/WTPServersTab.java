/*
 * Presents the WTP servers in the configuration center's launchables tree. It adds a context menu
 * with Open and a JRebel Enabled toggle, plus a note about automatic publishing. A server
 * lifecycle listener keeps the tree current as servers are added, removed or changed. The
 * constructor registers that listener after the superclass has built treeViewer, and dispose
 * unregisters it.
 */
package org.zeroturnaround.eclipse.wtp.ui.config;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.zeroturnaround.eclipse.config.components.ZTCheckboxTreeViewer;
import org.zeroturnaround.eclipse.config.ui.launchables.ILaunchablesProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.LaunchablesColumnLabelProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.LaunchablesContentProvider;
import org.zeroturnaround.eclipse.config.ui.launchables.RebelLaunchablesTable;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;

public final class WTPServersTab extends RebelLaunchablesTable<IServer, IServerWorkingCopy> {

  private final ServerLifecycleListener serverLifecycleListener;

  public WTPServersTab(Composite parent, int style, ILaunchablesProvider<IServer, IServerWorkingCopy> provider) {
    super(parent, style, provider);
    // treeViewer is created by the superclass constructor, so the listener can only capture it
    // after super returns.
    this.serverLifecycleListener = new ServerLifecycleListener(treeViewer);
    ServerCore.addServerLifecycleListener(serverLifecycleListener);
  }

  @Override
  protected void createButtons(Composite buttonsContainer) {}

  @Override
  protected LaunchablesColumnLabelProvider<IServer, IServerWorkingCopy> createMainColumnLabelProvider() {
    return new LaunchablesColumnLabelProvider<IServer, IServerWorkingCopy>(provider) {
      protected String getNoLaunchablesText() {
        return "Add a new server from the Servers view";
      }
    };
  }

  @Override
  protected void createMenu(Tree tree) {
    Menu menu = new Menu(tree);
    tree.setMenu(menu);

    final MenuItem mntmOpenServerEditor = new MenuItem(menu, SWT.NONE);
    mntmOpenServerEditor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        IStructuredSelection sel = (IStructuredSelection)treeViewer.getSelection();
        if (sel.getFirstElement() instanceof IServer) {
          provider.openLaunchableUI(WTPServersTab.this, (IServer) sel.getFirstElement());
        }
      }
    });
    mntmOpenServerEditor.setText("Open");
    final MenuItem mntmJrebelEnabled = new MenuItem(menu, SWT.CHECK);
    mntmJrebelEnabled.setImage(RebelImage.JREBEL.getImage());
    mntmJrebelEnabled.setText("JRebel Enabled");
    // Keeps the menu check mark in step with the tree selection. It is checked only when the first
    // selected server has an adaptor that reports JRebel enabled. Any exception is reported in an
    // error dialog.
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        try {
          IStructuredSelection sel = (IStructuredSelection)event.getSelection();
          if (sel.getFirstElement() instanceof IServer) {
            IRebelServer adaptor = (IRebelServer) getAdapter((IServer) sel.getFirstElement());
            mntmJrebelEnabled.setSelection(adaptor != null && adaptor.isJRebelEnabled((IServer)sel.getFirstElement()));
          }
        } catch (Exception e1) {
          MessageDialog.openError(getShell(), "Error enabling JRebel on the server", "An error occured while enabling JRebel on the server");
        }
      }
    });

    // Toggles through the same path as clicking the tree checkbox, by forwarding a
    // CheckStateChangedEvent to checkStateAdapter. With no adaptor, the server is forced
    // unchecked. Otherwise the current check is inverted: a checked server becomes false.
    mntmJrebelEnabled.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        IStructuredSelection sel = (IStructuredSelection)treeViewer.getSelection();
        if (sel.getFirstElement() instanceof IServer) {
          IServer server = (IServer)sel.getFirstElement();
          IRebelServer adaptor = (IRebelServer) getAdapter(server);
          if (adaptor == null) {
            treeViewer.setChecked(server, false);
            checkStateAdapter.checkStateChanged(new CheckStateChangedEvent(treeViewer, server, false));
          } else {
            boolean newState = !treeViewer.getChecked(server);
            treeViewer.setChecked(server, newState);
            checkStateAdapter.checkStateChanged(new CheckStateChangedEvent(treeViewer, server, newState));
          }
        }
      }
    });
    // Both items are enabled only when the first selected element is a server, so an empty
    // selection greys them out.
    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        IStructuredSelection sel = (IStructuredSelection)treeViewer.getSelection();
        boolean enableMenu = sel.getFirstElement() instanceof IServer;
        mntmJrebelEnabled.setEnabled(enableMenu);
        mntmOpenServerEditor.setEnabled(enableMenu);
      }
    });
  }

  @Override
  protected void createAdditionalComponents() {
    Label lblAutoPublishing = this.toolkit.createLabel(this, "Note: Automatic publishing will be disabled when JRebel is enabled.", SWT.NONE);
    lblAutoPublishing.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    // The font is fixed by name and size rather than derived from the system font.
    lblAutoPublishing.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
  }

  @Override
  public void dispose() {
    ServerCore.removeServerLifecycleListener(serverLifecycleListener);
    super.dispose();
  }

  /**
   * Static, so it holds only the viewer and not the whole tab.
   */
  private static final class ServerLifecycleListener implements IServerLifecycleListener {

    private final ZTCheckboxTreeViewer viewer;

    private ServerLifecycleListener(final ZTCheckboxTreeViewer viewer) {
      this.viewer = viewer;
    }

    /**
     * Adds and removals reset the input to ROOT so the content provider re-reads the server list.
     * A change only refreshes that server's row.
     */
    public void serverRemoved(IServer server) {
      if (isDisposed()) {
        return;
      }
      EclipseUtil.runInUiThread(() -> {
        viewer.setInput(LaunchablesContentProvider.ROOT);
      });
    }

    public void serverChanged(IServer server) {
      if (isDisposed()) {
        return;
      }
      EclipseUtil.runInUiThread(() -> {
        viewer.update(server, null);
      });
    }

    public void serverAdded(IServer server) {
      if (isDisposed()) {
        return;
      }
      EclipseUtil.runInUiThread(() -> {
        viewer.setInput(LaunchablesContentProvider.ROOT);
      });
    }

    /**
     * A null or disposed control counts as disposed, so callbacks after the tab closes do nothing.
     * The check runs before the UI task is queued.
     */
    private boolean isDisposed() {
      final Control control = viewer.getControl();
      if (control != null && !control.isDisposed()) {
        return false;
      }
      return true;
    }
  }

}

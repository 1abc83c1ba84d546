/*
 * Shows every configured server in a one-column checkbox table, where a row's check state is
 * whether the Rebel flag is on for that server, read and written through a per-server IRebelServer
 * adaptor. getAdaptor caches one adaptor per server instance, or a marker for servers no provider
 * supports; such rows are greyed and can't stay checked. The checkbox, the context menu's toggle
 * item and the lifecycle listener's serverAdded all write the flag through
 * ServerLaunchables.bind(...).setJRebelEnabled. Changes made elsewhere arrive through the plugin's
 * service and refresh the matching row. Both global listeners are registered in the constructor
 * and removed on dispose.
 */
package org.zeroturnaround.eclipse.wtp.ui.config;

import java.util.IdentityHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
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
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;

/**
 * Must be built on the UI thread, since the toolkit is created for Display.getCurrent(), which has
 * no display elsewhere.
 */
public class RebelServersSection extends Composite {
	// ************************************************************************
	// Inner classes
	// ************************************************************************


	private final class ServerLifecycleListener implements IServerLifecycleListener {
		/**
		 * The viewer that every callback refreshes; the content provider rereads
		 * ServerCore.getServers() on each refresh, so a plain refresh picks up added and removed
		 * servers.
		 */
		private final ZTCheckboxTableViewer tableViewer;

		private ServerLifecycleListener(ZTCheckboxTableViewer tableViewer) {
			this.tableViewer = tableViewer;
		}

		@Override
		public void serverRemoved(final IServer server) {
			// Lifecycle events can arrive off the UI thread, so each refresh is queued onto the
			// display thread with asyncExec instead of touching the table directly.
			getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					tableViewer.refresh();
				}
			});
		}

		@Override
		public void serverChanged(final IServer server) {
			getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					tableViewer.refresh();
				}
			});
		}

		@Override
		public void serverAdded(final IServer server) {
			getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// A newly added server that some provider supports gets the flag turned on at
					// once; a CoreException is only logged, and the row is still refreshed either
					// way.
					IRebelServer adaptor = getAdaptor(server);
					if (adaptor != null) {
						try {
							ServerLaunchables.bind(server, adaptor).setJRebelEnabled(true);
						} catch (CoreException e) {
							log.error(e);
						}
					}
					tableViewer.refresh();
				}
			});
		}
	}

	// ************************************************************************
	// Fields
	// ************************************************************************

	private final static RebelLog log = RebelLog.getInstance(RebelServersSection.class);
	private final FormToolkit toolkit;
	private Table serversTable;
	/**
	 * Keyed by object identity, so two distinct IServer objects that compare equal each get their
	 * own entry and adaptor.
	 */
	private final IdentityHashMap<IServer, IRebelServer> adaptors = new IdentityHashMap<IServer, IRebelServer>();
	private ServerLifecycleListener serverLifecycleListener;

	/**
	 * Placeholder row returned when there are no servers, so the table shows a hint instead of
	 * being empty; it is never an IServer, so it is never checked and the menu items stay disabled
	 * for it.
	 */
	private static final Object NO_SERVERS = new Object();
	private JRebelServiceChangeListener jrebelServiceListener;
	/**
	 * Second grid column beside the table, exposed through getServerButtonsContainer.
	 */
	private Composite buttonsComp;

	/** The composite that holds the section's buttons (Add...). */
	public Composite getServerButtonsContainer() {
		return buttonsComp;
	}

	// ************************************************************************
	// Constructors
	// ************************************************************************

	public RebelServersSection(Composite parent, int style) {
		super(parent, style);

		/*
		 * Create toolkit for form elements
		 */
		this.toolkit = new FormToolkit(Display.getCurrent());
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				toolkit.dispose();
				// The listeners registered with global services stop calling into this composite,
				// also when the parent disposes it, which skips dispose().
				ServerCore.removeServerLifecycleListener(serverLifecycleListener);
				RebelPlugin.getJRebelService().removeListener(jrebelServiceListener);
			}
		});

		toolkit.adapt(this);
		toolkit.paintBordersFor(this);
		setLayout(new GridLayout(2, false));

		// Held in a final local so the menu's toggle item can call checkStateChanged directly and
		// take the same path as clicking the checkbox.
		final ICheckStateAdapter checkStateAdapter = (new ICheckStateAdapter() {

			@Override
			public boolean isChecked(final Object element) {
				if (element instanceof IServer) {

					IServer server = (IServer)element;
					IRebelServer adaptor = getAdaptor(server);
				  // Any exception while reading the flag shows the row as unchecked rather than
				  // failing the table paint.
				  try {
				    if (adaptor != null && adaptor.isJRebelEnabled(server)) {
				      return true;
				    }

				  } catch (Exception e) {
				    return false;
				  }
				}
				return false;
			}

			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				// BusyIndicator runs the body synchronously on this thread while showing a busy
				// cursor.
				BusyIndicator.showWhile(getDisplay(), new Runnable() {

					@Override
					public void run() {
						boolean checked = event.getChecked();
						IRebelServer adaptor = null;
						if (event.getElement() instanceof IServer) {
							adaptor = getAdaptor((IServer)event.getElement());
						}
						if (adaptor != null) {
							try {
								ServerLaunchables.bind((IServer) event.getElement(), adaptor).setJRebelEnabled(checked);
								// The event carries this section as its source, so this section's
								// own service listener ignores it and the row is not refreshed
								// twice.
								RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(RebelServersSection.this, event.getElement(), checked);
							} catch (CoreException e) {
								log.error(e);
							}
						}
						else {
							// Rows without an adaptor, including the placeholder, are unchecked
							// again, so a check on an unsupported server never sticks.
							ICheckable checkable = event.getCheckable();
							checkable.setChecked(event.getElement(), false);
						}
					}
				});
			}
		});

		Composite composite = new Composite(this, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Height hint 122 and minimum height 84 pixels for the table area; the composite also
		// grabs extra space in both directions.
		gd_composite.heightHint = 122;
		gd_composite.minimumHeight = 84;
		composite.setLayoutData(gd_composite);
		toolkit.adapt(composite);
		toolkit.paintBordersFor(composite);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		composite.setLayout(tableColumnLayout);

		final ZTCheckboxTableViewer tableViewer = new ZTCheckboxTableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			@Override
			public void dispose() {
			}
			@Override
			public Object[] getElements(Object inputElement) {
				// The input object is ignored; the list always comes from ServerCore, with
				// NO_SERVERS standing in when it is empty.
				IServer[] servers = ServerCore.getServers();
				if (servers.length == 0)
				  return new Object[] {NO_SERVERS};
				return servers;
			}
		});
		serversTable = tableViewer.getTable();
		serversTable.setLinesVisible(true);
		serversTable.setHeaderVisible(true);
		toolkit.paintBordersFor(serversTable);
		tableViewer.setCheckStateAdapter(checkStateAdapter);
		// Opening a row (for example by double-click) opens the server editor; an error from the
		// editor is shown as a dialog, and the placeholder row does nothing.
		tableViewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				try {
					IStructuredSelection sel = (IStructuredSelection) event.getSelection();
					if (sel.getFirstElement() instanceof IServer) {
						ServerUIPlugin.editServer((IServer) sel.getFirstElement());
					}
				} catch (Exception e) {
					MessageDialog.openError(getShell(), "Error opening server", "An error occured while opening the server editor");
				}
			}
		});

		TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		tableViewerColumn.setLabelProvider(new ColumnLabelProvider(){
		  @Override
		  public Image getImage(Object element) {
		    try {
  		    if (!(element instanceof IServer)) {
            return null;
      		}
      		IServer server = (IServer) element;
      		// A missing server type throws NullPointerException here. It and a missing image
      		// descriptor both use the generic missing image instead.
      		ImageDescriptor descriptor = ImageResource.getImageDescriptor(server.getServerType().getId());
      		return ResourceManager.getImage(descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor());
		    } catch (NullPointerException e) {
		      return ResourceManager.getImage(ImageDescriptor.getMissingImageDescriptor());
		    }
		  }

		  @Override
		  public String getText(Object element) {
		    if (element instanceof IServer) {
	        return ((IServer) element).getName();
		    }
		    else if (element == NO_SERVERS) {
		      return "Click Add... to configure servers";
		    }
		    // Fallback for any element that is neither a server nor the placeholder.
		    return element == null ? "" : element.toString();
		  }

		  @Override
		  public Color getForeground(Object element) {
        // Unsupported servers and the placeholder are drawn dark grey; null keeps the table's
        // default colour for supported servers.
        if (element instanceof IServer && getAdaptor((IServer)element) == null) {
          return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
        }
        else if (element == NO_SERVERS) {
            return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
        }
        return null;
		  }

		  @Override
		  public int getToolTipDisplayDelayTime(Object object) {
		    // Delay in milliseconds before the tooltip appears.
		    return 1000;
		  }

		  @Override
		  public String getToolTipText(Object element) {
		      // The same hint is returned for every element, including the placeholder row.
		      return "Right click to see more options";
		  }

		});
		TableColumn tblclmnServerJrebel = tableViewerColumn.getColumn();
		tblclmnServerJrebel.setText("Servers");
		// Weight 100 with a minimum width of 278 pixels, not resizable, so the single column fills
		// the table's width.
		tableColumnLayout.setColumnData(tblclmnServerJrebel, new ColumnWeightData(100, 278, false));

		// A fresh dummy object just triggers the first fetch; getElements never looks at it.
		tableViewer.setInput(new Object());

		// Created now because the dispose listener removes it, but only registered with ServerCore
		// at the end of the constructor, after the menu and buttons exist.
		serverLifecycleListener = new ServerLifecycleListener(tableViewer);

		final Menu menu = new Menu(serversTable);
		serversTable.setMenu(menu);

		final MenuItem mntmOpenServerEditor = new MenuItem(menu, SWT.NONE);
		mntmOpenServerEditor.addSelectionListener(new SelectionAdapter() {
		  @Override
		  public void widgetSelected(SelectionEvent e) {
		    try {
          IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
          if (sel.getFirstElement() instanceof IServer) {
            ServerUIPlugin.editServer((IServer) sel.getFirstElement());
          }
        } catch (Exception e1) {
          MessageDialog.openError(getShell(), "Error opening server", "An error occured while opening the server editor");
        }
		  }
		});
		mntmOpenServerEditor.setText("Open");

		final MenuItem mntmJrebelEnabled = new MenuItem(menu, SWT.CHECK);
		mntmJrebelEnabled.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse", "icons/jrebel_16x16.png"));
		mntmJrebelEnabled.setText("JRebel Enabled");

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				try {
					IStructuredSelection sel = (IStructuredSelection) event.getSelection();
					if (sel.getFirstElement() instanceof IServer) {
					  IRebelServer adaptor = getAdaptor((IServer) sel.getFirstElement());
					  // Keeps the menu's check mark in step with the first selected server so it
					  // shows the current flag when the menu opens.
					  mntmJrebelEnabled.setSelection(adaptor != null && adaptor.isJRebelEnabled((IServer) sel.getFirstElement()));
					}
				} catch (Exception e) {
					MessageDialog.openError(getShell(), "Error enabling JRebel on the server", "An error occured while enabling JRebel on the server");
				}
			}
		});

		mntmJrebelEnabled.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
				if (sel.getFirstElement() instanceof IServer) {
					IServer server = (IServer) sel.getFirstElement();
					IRebelServer adaptor = getAdaptor(server);
					if (adaptor == null) {
					  // An unsupported server can only be unchecked; the adapter call then finds
					  // no adaptor and unchecks it again.
					  tableViewer.setChecked(server, false);
					  checkStateAdapter.checkStateChanged(new CheckStateChangedEvent(tableViewer, server, false));
					}
					else {
					  // Toggles from the table's current check state, for example checked becomes
					  // false, and then runs the same path as a checkbox click so the flag is
					  // written and the event fired.
					  boolean newState = !tableViewer.getChecked(server);
					  tableViewer.setChecked(server, newState);
					  checkStateAdapter.checkStateChanged(new CheckStateChangedEvent(tableViewer, server, newState));
					}
				}
			}
		});

		menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
        // Both items are enabled only when the first selected element is a server; an empty
        // selection or the placeholder disables them.
        boolean enableMenu = sel.getFirstElement() instanceof IServer;
        mntmJrebelEnabled.setEnabled(enableMenu);
        mntmOpenServerEditor.setEnabled(enableMenu);
      }
		});

		buttonsComp = new Composite(this, SWT.NONE);
		buttonsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		toolkit.adapt(buttonsComp);
		toolkit.paintBordersFor(buttonsComp);
		buttonsComp.setLayout(new GridLayout(1, false));

		Button btnAddServer = toolkit.createButton(buttonsComp, "Add...", SWT.NONE);
		btnAddServer.setImage(ResourceManager.getPluginImage("org.eclipse.wst.server.ui", "/icons/etool16/wiz_new_server.gif"));
		btnAddServer.addSelectionListener(new SelectionAdapter() {
		  @Override
		  public void widgetSelected(SelectionEvent e) {
		    // A server created by the wizard is reported to the lifecycle listener's serverAdded,
		    // which enables the flag for supported types and refreshes the table.
		    ServerUIPlugin.showNewServerWizard(getShell(), null, null, null);

		  }
		});

		Label lblNoteWhenYou = toolkit.createLabel(this, "Note: Automatic publishing will be disabled when JRebel is enabled.", SWT.NONE);
		lblNoteWhenYou.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
	    lblNoteWhenYou.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));

	    // Registered last, once the table and menu it refreshes are built.
	    ServerCore.addServerLifecycleListener(serverLifecycleListener);

	    jrebelServiceListener = new JRebelServiceChangeAdapter() {
	      @Override
	      public void rebelEnabledChanged(final JRebelEnablementChangedEvent event) {
      		// Ignores events fired by this section's own checkStateChanged, since the row already
      		// shows the new state.
      		if (event.source == RebelServersSection.this) {
      			return;
      		}

	        if (event.launchable instanceof IServer) {
	          getDisplay().asyncExec(new Runnable(){
              @Override
              public void run() {
                // Passing true also updates the labels, so the check state and colour of that row
                // are redrawn.
                tableViewer.refresh(event.launchable, true);
              }
            });
          }

	        if (event.launchable instanceof ILaunchConfiguration) {
	          // Changes made on a launch configuration are mapped back to its server so the
	          // matching row is refreshed.
	          final IServer server = ServerLaunchables.getServer((ILaunchConfiguration)event.launchable);
	          getDisplay().asyncExec(new Runnable(){
              @Override
              public void run() {
                tableViewer.refresh(server, true);
              }
            });
          }
	      }
	    };
	    RebelPlugin.getJRebelService().addListener(jrebelServiceListener);
	}


	// ************************************************************************
	// Operations
	// ************************************************************************

	public IRebelServer getAdaptor(IServer server) {
		// The first lookup asks the providers; later lookups for the same server instance reuse
		// the cached result.
		IRebelServer adaptor = adaptors.get(server);
		if (adaptor == null) {
			adaptor = RebelServerProviders.createRebelServer(server);
			if (adaptor == null) {
				// A marker is stored for unsupported servers so providers are not asked again on
				// every paint or check.
				adaptors.put(server, NoAdaptor.NO_ADAPTOR);
			}
			else {
				adaptors.put(server, adaptor);
			}
		}
		// The marker is turned back into null, so callers only ever see a real adaptor or null.
		return adaptor == NoAdaptor.NO_ADAPTOR ? null : adaptor;
	}


}

/*
 * Abstract form composite that lays out a checkbox tree of launchables next to a column of buttons
 * that subclasses create. The constructor builds the tree, the buttons and any extra components,
 * then subscribes to the JRebel service. When a launchable's enablement is changed by anything
 * other than this table, its row is refreshed on the UI thread. Disposing the table unsubscribes
 * and disposes the toolkit. getAdapter memoises the provider's adapter lookups per launchable
 * instance. Subclasses can replace the label provider, the check-state adapter and the context
 * menu.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import java.util.IdentityHashMap;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.config.components.ZTCheckboxTreeViewer;
import org.zeroturnaround.eclipse.jrebel.events.JRebelEnablementChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeAdapter;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeListener;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class RebelLaunchablesTable<L, WC> extends Composite {
  @SuppressWarnings("unused")
  private static final Log log = Log.getInstance(RebelLaunchablesTable.class);

  /**
   * A plain Object, so no real element can equal it. The label provider tests for it with ==.
   */
  public static final Object NO_LAUNCHABLES = new Object();

  /**
   * Note that the FormToolkit is disposed, when the table is disposed itself.
   */
  protected final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  /**
   * Keys are compared with == rather than equals, so two equal but distinct launchable objects get
   * separate entries.
   */
  private final IdentityHashMap<L, IRebelLaunchable<L, WC>> adapters = new IdentityHashMap<L, IRebelLaunchable<L, WC>>();

  /**
   * This final field is assigned only after the create* hooks have run. The dispose listener reads
   * it later, at disposal time.
   */
  private final JRebelServiceChangeListener jrebelServiceListener;

  protected final ILaunchablesProvider<L, WC> provider;
  protected ZTCheckboxTreeViewer treeViewer;

  protected ICheckStateAdapter checkStateAdapter;

  public RebelLaunchablesTable(Composite parent, int style, ILaunchablesProvider<L, WC> provider) {
    super(parent, style);

    this.provider = provider;

    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
        RebelPlugin.getJRebelService().removeListener(jrebelServiceListener);
      }
    });

    // Fills the width but keeps its natural height, anchored to the top.
    this.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    // Two columns hold the tree cell and the buttons cell created next. Extra components go into
    // the following grid cells.
    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = 10;
    layout.marginHeight = 15;
    this.setLayout(layout);

    // These hooks run inside the superclass constructor, so subclass fields are not yet
    // initialised when overrides of createButtons, createAdditionalComponents or the factory
    // methods execute.
    createTable();
    createButtonsContainer();

    createAdditionalComponents();

    jrebelServiceListener = new JRebelServiceChangeAdapter() {

      @Override
      public void rebelEnabledChanged(final JRebelEnablementChangedEvent event) {
        // Events whose source is this table are skipped, so only changes made elsewhere trigger a
        // refresh.
        if (event.source == RebelLaunchablesTable.this) {
          return;
        }

        if (provider.isLaunchableType(event.launchable)) {
          // asyncExec moves the refresh onto the display thread, since SWT widgets may only be
          // touched there.
          RebelLaunchablesTable.this.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
              // The table may be disposed before the queued runnable runs.
              if (!treeViewer.getControl().isDisposed()) {
                treeViewer.refresh(event.launchable, true);
              }
            }
          });
        }
      }
    };
    RebelPlugin.getJRebelService().addListener(jrebelServiceListener);
  }

  private void createTable() {
    Composite treeContainer = new Composite(this, SWT.NONE);
    GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    // Keeps at least 80 pixels of tree visible even when the form is short.
    gdata.minimumHeight = 80;
    treeContainer.setLayoutData(gdata);
    toolkit.adapt(treeContainer);
    toolkit.paintBordersFor(treeContainer);

    TreeColumnLayout columnLayout = new TreeColumnLayout();
    treeContainer.setLayout(columnLayout);

    // SWT.CHECK gives every tree item a checkbox, which the check-state adapter drives.
    treeViewer = new ZTCheckboxTreeViewer(treeContainer, SWT.CHECK | SWT.BORDER);

    Tree tree = treeViewer.getTree();
    tree.setHeaderVisible(true);
    tree.setLinesVisible(true);
    toolkit.paintBordersFor(tree);

    // Without this, the label provider's getToolTipText and useNativeToolTip are never consulted.
    ColumnViewerToolTipSupport.enableFor(treeViewer);

    TreeViewerColumn col1 = new TreeViewerColumn(treeViewer, SWT.NONE);
    TreeColumn colLaunchable = col1.getColumn();

    // The only column takes all the weight, so it fills the width. It never shrinks below 150
    // pixels and stays user-resizable.
    columnLayout.setColumnData(colLaunchable, new ColumnWeightData(100, 150, true));
    colLaunchable.setText("Servers");

    LaunchablesColumnLabelProvider<L, WC> labelProvider = createMainColumnLabelProvider();
    col1.setLabelProvider(labelProvider);

    treeViewer.setContentProvider(new LaunchablesContentProvider<L, WC>(provider));

    checkStateAdapter = createCheckStateAdapter();
    treeViewer.setCheckStateAdapter(checkStateAdapter);

    // Double-click or Enter opens the launchable's own UI. The placeholder and other
    // non-launchables are ignored.
    treeViewer.addOpenListener(new IOpenListener() {
      @Override
      public void open(OpenEvent event) {
        IStructuredSelection sel = (IStructuredSelection)event.getSelection();
        if (provider.isLaunchableType(sel.getFirstElement())) {
          provider.openLaunchableUI(RebelLaunchablesTable.this, (L)sel.getFirstElement());
        }
      }
    });

    createMenu(tree);

    // Runs last, so the content provider, label provider and check-state adapter are all in place
    // before the viewer first asks for elements.
    setInput(LaunchablesContentProvider.ROOT);
  }

  protected LaunchablesColumnLabelProvider<L, WC> createMainColumnLabelProvider() {
    return new LaunchablesColumnLabelProvider<L, WC>(provider);
  }

  protected LaunchablesCheckStateAdapter<L, WC> createCheckStateAdapter() {
    return new LaunchablesCheckStateAdapter<L, WC>(provider, this);
  }

  protected void createMenu(Tree tree) {

  }

  private void createButtonsContainer() {
    Composite buttonsContainer = new Composite(this, SWT.NONE);
    buttonsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.adapt(buttonsContainer);
    toolkit.paintBordersFor(buttonsContainer);
    buttonsContainer.setLayout(new GridLayout(1, false));

    createButtons(buttonsContainer);
  }

  protected abstract void createButtons(Composite buttonsContainer);

  protected void createAdditionalComponents() {

  }

  /**
   * Example: on the first call for a launchable the provider lacks, the lookup returns null,
   * NoAdapter is stored and null is returned. On the next call the cache yields NoAdapter, which
   * is non-null, so the provider is not asked again, and the final test still maps it back to
   * null.
   */
  public IRebelLaunchable<L, WC> getAdapter(L launchable) {
    IRebelLaunchable<L, WC> adapter = adapters.get(launchable);
    if (adapter == null) {
      adapter = provider.getAdapter(launchable);
      // cache a NoAdapter marker so launchables without an adapter are not looked up again
      if (adapter == null) {
        adapters.put(launchable, NoAdapter.<L, WC> getInstance());
      } else {
        adapters.put(launchable, adapter);
      }
    }
    return adapter == NoAdapter.INSTANCE ? null : adapter;
  }

  /**
   * A null input clears the tree without expanding it. Any other input is shown with every node
   * expanded.
   */
  public void setInput(Object input) {
    treeViewer.setInput(input);
    if (input != null) {
      treeViewer.expandAll();
    }
  }

}

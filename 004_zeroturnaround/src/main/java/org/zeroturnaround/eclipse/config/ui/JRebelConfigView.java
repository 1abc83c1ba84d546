/*
 * Shows the JRebel configuration UI as a workbench view. createPartControl reloads the shared
 * JRebelConfiguration, builds a form with a tab folder and adds six pages, each as a tab whose
 * control is the page itself. Navigation goes through setTabFolderSelectionToClass, which picks a
 * tab by the page's exact class and fires a Selection event, so the shared listener updates the
 * Back action and calls the page's onTabSelected. Pages reach shared state through this view as
 * IRebelConfigView: the configuration, the preference configuration and a licensing status whose
 * setter notifies registered listeners. init runs first and refuses any perspective but the JRebel
 * one, and dispose removes the part and perspective listeners it and createPartControl register.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.jrebel.client.common.options.ListenerList;
import org.zeroturnaround.eclipse.config.components.PartLifecycleAdapter;
import org.zeroturnaround.eclipse.config.components.PreferenceConfiguration;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.eclipse.config.ui.projects.ProjectsPage;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

/**
 * Main JRebel Config perspective view that contains all the pages.
 * 
 */
public class JRebelConfigView extends ViewPart implements IRebelConfigView {
  
  private static final Log log = Log.getInstance(JRebelConfigView.class);

  public static final String ID = "org.zeroturnaround.eclipse.config.ui.JRebelConfigView";
  
  /**
   * Built when the view object is constructed, from Display.getCurrent(), which returns null off
   * the UI thread, so the view has to be created on the UI thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  /**
   * Shared default instance; loadConfiguration reinitialises it from the JRebel jar each time the
   * view's controls are built.
   */
  private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();
  private final PreferenceConfiguration prefsConfig = new PreferenceConfiguration();
  private LicensingStatus licensingStatus;
  /**
   * Notified in registration order by setLicensingStatus.
   */
  private final ListenerList<LicensingStatusListener> licensingStatusListeners = new ListenerList<LicensingStatusListener>();

  /**
   * Each page composite is collected here so dispose can release them before the toolkit that
   * painted them.
   */
  private final List<Composite> disposables = new ArrayList<Composite>();

  private Form form;
  private CTabFolder tabFolder;
  /**
   * List order is tab order, and index 0 is the overview; the selection listener depends on this
   * to enable Back.
   */
  private List<AbstractPage> pages;
  private OverviewPage overviewPage;
  private Action backAction;
  private Action closeAction;
  private IPerspectiveListener perspectiveListener;
  private PartLifecycleAdapter partListener;

  @Override
  public void createPartControl(Composite parent) {
    // Runs before any page is constructed, so the pages read the freshly loaded configuration.
    loadConfiguration();
    
    // The actions have to exist before the toolbar below adds them.
    createActions();
    
    Composite container = toolkit.createComposite(parent, SWT.NONE);
    toolkit.paintBordersFor(container);
    container.setLayout(new FillLayout(SWT.HORIZONTAL));
    
    form = toolkit.createForm(container);
    form.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_16x16.png"));
    toolkit.paintBordersFor(form);
    toolkit.decorateFormHeading(form);
    form.setText("JRebel Configuration");
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginTop = 5;
    gridLayout.marginHeight = 0;
    form.getBody().setLayout(gridLayout);
    form.getToolBarManager().add(backAction);
    form.getToolBarManager().add(closeAction);
    // Forces the toolbar to rebuild so the two actions just added appear.
    form.getToolBarManager().update(true);

    tabFolder = new CTabFolder(form.getBody(), SWT.BORDER | SWT.FLAT);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    tabFolder.setSimple(false);
    toolkit.adapt(tabFolder);
    toolkit.paintBordersFor(tabFolder);
    tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
    tabFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        form.setText("JRebel Configuration");
        // Runs for user clicks and for the events sent by setTabFolderSelectionToClass. Back is
        // enabled only away from the first tab, so on the overview (index 0) it is greyed out. The
        // cast that follows relies on configureTabItem making each tab's control an AbstractPage.
        backAction.setEnabled(tabFolder.getSelectionIndex() > 0);
        ((AbstractPage) tabFolder.getSelection().getControl()).onTabSelected();
      }
    });

    pages = new ArrayList<AbstractPage>();
    // Kept in a field because openPageActivation uses the overview's shell to parent its dialogs.
    pages.add(overviewPage = new OverviewPage(tabFolder, this));
    pages.add(new StartupPage(tabFolder, this));
    pages.add(new ProjectsPage(tabFolder, this));
    pages.add(new RemoteServersPage(tabFolder, this));
    pages.add(new PluginsPage(tabFolder, this));
    pages.add(new AdvancedPage(tabFolder, this));
    
    for (AbstractPage page : pages) {
      configureTabItem(page);
    }
    
    // Registered on the view's own workbench window; dispose() removes it from that window.
    setupPerspectiveListener();
    
    // Because the selection event is fired by hand, the initial state is set here: Back starts
    // disabled and the overview's onTabSelected runs.
    openPageOverview();
  }
  
  private void setupPerspectiveListener() {
    // The instance is stored so dispose can remove the same object from the window.
    getSite().getWorkbenchWindow().addPerspectiveListener(perspectiveListener = createPerspectiveListener());
  }

  private IPerspectiveListener createPerspectiveListener() {
    return new IPerspectiveListener() {
      public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
      }
      public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        // Activations of other perspectives are ignored; on each return to the JRebel perspective
        // every page refreshes through updateContent.
        if (!JRebelConfigPerspective.ID.equals(perspective.getId())) {
          return;
        }
        for (AbstractPage tabItem : pages) {
          tabItem.updateContent();
        }
      }
    };
  }

  private void configureTabItem(AbstractPage page) {
    CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
    tabItem.setText(page.getPageTitle());
    // The page itself becomes the tab's control, which is what setTabFolderSelectionToClass
    // compares classes against.
    tabItem.setControl(page);
    toolkit.paintBordersFor(page);
    
    disposables.add(page);
  }

  private void loadConfiguration() {
    configuration.reinit(JRebel.getDefault().getJarFile());
  }

  @Override
  public void dispose() {
    prefsConfig.dispose();
    for (Composite disposable : disposables) {
      disposable.dispose();
    }
    toolkit.dispose();
    getSite().getWorkbenchWindow().removePerspectiveListener(perspectiveListener);
    // partListener is assigned in init only after the perspective check passes, so it is null when
    // init threw.
    if (partListener != null) {
      getSite().getPage().removePartListener(partListener);
    }
    super.dispose();
  }

  private void createActions() {
    backAction = new Action("Back to Overview", ResourceManager.getPluginImageDescriptor("org.zeroturnaround.eclipse.config", "icons/backward_nav.gif")) {
      @Override
      public void run() {
        openPageOverview();
      }
    };
    closeAction = new Action("Close Perspective", ResourceManager.getPluginImageDescriptor("org.zeroturnaround.eclipse.config", "icons/wb_nav.png")) {
      @Override
      public void run() {
        JRebelConfigCenter.closeConfigPerspective();
      }
    };
  }

  @Override
  public void setFocus() {
  }

  @Override
  public JRebelConfiguration getConfiguration() {
    return configuration;
  }

  public void openPageOverview() {
    setTabFolderSelectionToClass(OverviewPage.class);
  }

  public void openPageStartup() {
    setTabFolderSelectionToClass(StartupPage.class);
  }

  public void openPageProjects() {
    setTabFolderSelectionToClass(ProjectsPage.class);
  }

  public void openPageRemoteServers(boolean openDialogAutomatically) {
    Control c = setTabFolderSelectionToClass(RemoteServersPage.class);
    
    // The instanceof check also covers the null returned when no RemoteServersPage tab exists.
    if(openDialogAutomatically && c instanceof RemoteServersPage) {
      RemoteServersPage page = (RemoteServersPage) c;
      page.openRemoteServerDialog();
    }
  }

  @Override
  public void openPagePlugins() {
    setTabFolderSelectionToClass(PluginsPage.class);
  }

  @Override
  public void openPageAdvanced() {
    setTabFolderSelectionToClass(AdvancedPage.class);
  }

  /**
   * Matches the exact runtime class rather than subclasses. With the pages in the order built,
   * openPageStartup selects the second tab. When no tab matches, the selection stays as it was,
   * the listener still fires and null is returned.
   */
  private Control setTabFolderSelectionToClass(Class<? extends AbstractPage> pageClass) {

    CTabItem[] items = tabFolder.getItems();
    Control c = null;
    for (CTabItem item : items) {
      if (pageClass.equals(item.getControl().getClass())) {
        tabFolder.setSelection(item);
        c = item.getControl();
        break;
      }
    }
    
    // CTabFolder.setSelection sends no selection event itself, so one is sent here to run the
    // shared listener.
    tabFolder.notifyListeners(SWT.Selection, null);
    
    return c;
  }

  @Override
  public void openPageActivation() {
    // A mutable holder that the anonymous runnable can fill in and that the code after the dialog
    // reads back.
    final AtomicReference<LicensingStatus> status = new AtomicReference<LicensingStatus>();
    try {
      // fork=false runs the task on the UI thread, and cancelable=false gives the user no cancel
      // button.
      new ProgressMonitorDialog(getOverviewPage().getShell()).run(false, false, new IRunnableWithProgress() {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          monitor.beginTask("Getting JRebel licensing state", 3);
          status.set(Watcher.getLastLicensingStatus());
          monitor.worked(1);
          // With a license server or MyJRebel preferred, a cached status is kept and the embedded licensing is not queried.
          boolean isGetLicensingStatusSometimesSuperSlow = LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel();
          monitor.worked(1);
          // The embedded licensing is queried when nothing is cached or when neither preference
          // holds. For example, with a license server preferred and a cached status, the cached
          // status is used as is.
          if (status.get() == null || !isGetLicensingStatusSometimesSuperSlow) {
            status.set(JRebel.getEmbeddedLicensing().getLicensingStatus());
          }
          monitor.worked(1);
          monitor.done();
        }
      });
    } catch (Exception ex) {
      // On any failure while gathering the status, no activation dialog is opened.
      log.error(ex);
      return;
    }

    // Captured here, before the dialog opens, so the callback later opens the startup page in this
    // window.
    final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    
    Runnable openjcc = new Runnable() {
      @Override
      public void run() {
        JRebelConfigCenter.openStartup(window);
      }
    };
    
    new ActivationDialogNew(getOverviewPage().getShell(), getOverviewPage(), status.get(), openjcc).open();
  }
  
  @Override
  public PreferenceConfiguration getPrefsConfig() {
    return prefsConfig;
  }
  
  @Override
  public OverviewPage getOverviewPage() {
    return overviewPage;
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    return licensingStatus;
  }

  @Override
  public void setLicensingStatus(LicensingStatus licensingStatus) {
    // Listeners are called synchronously on the caller's thread with the new value, null included.
    this.licensingStatus = licensingStatus;
    for (LicensingStatusListener listener : licensingStatusListeners.getListeners()) {
      listener.licensingStatusChanged(licensingStatus);
    }
  }
  
  @Override
  public void addLicensingStatusListener(LicensingStatusListener l) {
    licensingStatusListeners.add(l);
  }

  @Override
  public Form getForm() {
    return form;
  }

  @Override
  public void setFormMessage(String message) {
    // Messages that arrive after the form is disposed are dropped.
    if (!form.isDisposed()) {
      form.setMessage(message);
    }
  }

  @Override
  public void setFormMessage(String newMessage, int newType) {
    if (!form.isDisposed()) {
      form.setMessage(newMessage, newType);
    }
  }
  
  @Override
  public void init(IViewSite site) throws PartInitException {
    super.init(site);
    // Runs after super.init, and throws before any part listener is added, so a refused open
    // leaves nothing registered.
    if (!JRebelConfigPerspective.ID.equals(site.getPage().getPerspective().getId())) {
      String errorMessage = "JRebel Configuration view can only be opened in the JRebel Configuration perspective! Current perspective: " + site.getPage().getPerspective().getId();
      // The fresh Exception logs the stack of whoever tried to open the view.
      log.error(errorMessage, new Exception());
      throw new PartInitException(errorMessage);
    }
    site.getPage().addPartListener(partListener = new PartLifecycleAdapter() {
      @Override
      public void partClosed(IWorkbenchPartReference partRef) {
        // hide the editor area in the JRebel Configuration perspective once no server or rebel.xml editor is left open
        boolean keepEditorsVisible = false;
        // The scan stops at the first server editor, matched by id, or the first editor named
        // rebel.xml.
        for (IEditorReference edRef : partRef.getPage().getEditorReferences()) {
          if ("org.eclipse.wst.server.ui.editor".equals(edRef.getId())) {
            // some server editor was still open
            keepEditorsVisible = true;
            break;
          }
          if ("rebel.xml".equals(edRef.getName())) {
            // some rebel.xml editor was still open
            keepEditorsVisible = true;
            break;
          }
        }
        if (!keepEditorsVisible) {
          IWorkbenchPage page = partRef.getPage();
          IPerspectiveDescriptor perspective = page.getPerspective();
          // The listener watches the whole page, so closing editors while another perspective is
          // active leaves that perspective's editor area alone.
          if (perspective != null && JRebelConfigPerspective.ID.equals(perspective.getId())) {
            page.setEditorAreaVisible(false);
          }
        }
      }
    });
  }
  
}

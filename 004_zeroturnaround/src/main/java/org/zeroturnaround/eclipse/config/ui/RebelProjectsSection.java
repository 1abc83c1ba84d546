/*
 * Shows a bordered checkbox tree of workspace projects where checking a project turns its nature
 * on or off, plus a right-click menu of project actions. When a remoting provider hook is found,
 * the tree also gets a "Deployment URL" column whose cells can be edited, and URL errors are shown
 * in the owning Form's message area. Checking a box and editing a cell both run under a busy
 * cursor and then refresh only the affected row. The menu items are driven by object action
 * delegates, and each tree selection change is passed to them through ActionAdapter, which reads
 * the selection from this section's viewer.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.internal.ui.viewsupport.JavaUILabelProvider;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.actions.OpenJRebelProjectPropertiesAction;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.config.components.ObjectActionMenuItemAdapter;
import org.zeroturnaround.eclipse.config.components.OpenLinkInExternalBrowserAdapter;
import org.zeroturnaround.eclipse.config.components.ZTCheckboxTreeViewer;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.InvalidURLException;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.ToggleJRebelNatureAction;

public class RebelProjectsSection extends Composite {
  /**
   * Display.getCurrent() is non-null only on the UI thread, so this section must be built there;
   * the dispose listener added in the constructor frees the toolkit.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());    
  private ZTCheckboxTreeViewer treeViewer;
  private MenuItem mntmToggleJRebel;
  private MenuItem mntmOpenRebelProperties;
    
  /**
   * Looked up once per instance and may be null; isRemotingPresent guards every use, so without a
   * provider the remoting column, cell editing and remoting menu items are never created.
   */
  private IRebelRemotingProvider remotingProvider = 
    (IRebelRemotingProvider) Hooks.getHookOpt(IRebelRemotingProvider.class, "org.zeroturnaround.eclipse.remotingProvider");
  private boolean isRemotingPresent = remotingProvider != null; 

  
  /**
   * The form is kept only to report URL validation errors from the Deployment URL cell editor and
   * to clear them after a successful edit.
   */
  public RebelProjectsSection(Composite parent, int style, final Form form) {
    super(parent, style);

    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));

    // Description label / link to JRebel Remoting site
    FormText lblDescription = toolkit.createFormText(this, false);
    // The true argument makes FormText parse the string as form markup, so the anchor becomes a
    // hyperlink that the listener added below opens.
    lblDescription.setText("<form><p>Check projects to enable JRebel. Enter the Deployment URL to enable <a href=\"http://product.example/remoting/?source=eclipse-config\">JRebel Remoting</a>.</p></form>", true, false);
    lblDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    lblDescription.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());

    // Tree viewer with the list of projects
    treeViewer = new ZTCheckboxTreeViewer(this, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
    // Tree 
    final Tree tree = treeViewer.getTree();
    // createTreeViewerMenu reads the treeViewer field, so it must run after the viewer is assigned
    // above.
    createTreeViewerMenu(tree);
    tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    tree.setHeaderVisible(true);
    toolkit.paintBordersFor(tree);
    
    // Tree enable / disable JRebel nature on projects    
    ICheckStateAdapter checkStateAdapter = new ICheckStateAdapter() {
      @Override
      public boolean isChecked(Object element) {
        // The checkbox state is read live from the project's nature, so non-project rows always
        // show as unchecked.
        if (element instanceof IProject) {
          IProject project = (IProject) element;
          return ProjectHelper.isJRebelProject(project);
        } else {
          return false;
        }
      }
      
      @Override
      public void checkStateChanged(final CheckStateChangedEvent event) {
        // Changing a nature can take a while, so the busy cursor stays up until the enablement
        // call returns.
        BusyIndicator.showWhile(getDisplay(), new Runnable() {
          public void run() {
            boolean checked = event.getChecked();
            
            if (event.getElement() instanceof IProject) {
              final IProject project = (IProject) event.getElement();
              // The callback refreshes just this project's row so that its label and remoting
              // column reflect the new nature.
              new JRebelEnablementMonitor(getShell()).updateEnablement(project, checked, new Runnable() {
                @Override
                public void run() {
                  treeViewer.update(project, null);
                }
              });
            } else {
              // do not check container elements
              event.getCheckable().setChecked(event.getElement(), false);
            }
          }
        });
      }
    };
    treeViewer.setCheckStateAdapter(checkStateAdapter);

    // Remoting - edit deployment URL
    if (isRemotingPresent) {
      // Editors are picked by column index, and column 0 is the project name, which canModify
      // never allows.
      CellEditor[] editors = new CellEditor[3];
      editors[0] = new TextCellEditor(tree);
      editors[1] = new TextCellEditor(tree);
      editors[2] = new TextCellEditor(tree);
      treeViewer.setCellEditors(editors);
  
      // Column index 1 is bound to the "remoteUrl" property, the only property that modify,
      // getValue and canModify act on.
      treeViewer.setColumnProperties(new String[]{"project", "remoteUrl"}); //$NON-NLS-1$ //$NON-NLS-2$
    
      treeViewer.setCellModifier(new ICellModifier() {
        public void modify(final Object element, String property, final Object value) {
          // In modify, JFace passes the TreeItem rather than the model element, which is why the
          // project is read through getData() here while getValue and canModify get the element
          // directly.
          if (element instanceof TreeItem && "remoteUrl".equals(property)) {
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
              public void run() {
                final Object data = ((TreeItem)element).getData();
                if (data instanceof IProject) {
                  try {
                    String urlValue = (String) value;
                    // A null or whitespace-only entry clears the deployment URL by passing null to
                    // the provider.
                    if (urlValue == null || urlValue.trim().length() == 0) {
                      remotingProvider.setRemoteUrl((IProject)data, null, null);
                    } else {
                      // A string with no protocol, such as "myhost/app", throws
                      // MalformedURLException, and its message is shown as a form error instead of
                      // being stored.
                      URL url = new URL(urlValue);
                      remotingProvider.setRemoteUrl((IProject)data, url, null);
                    }
                    // A successful edit clears any error left on the form by an earlier invalid
                    // entry.
                    form.setMessage(null);
                    treeViewer.update(data, null);
                  } catch (MalformedURLException ex) {
                    form.setMessage("Invalid URL: " + ex.getMessage(), IMessageProvider.ERROR);
                  } catch (InvalidURLException ex) {
                    form.setMessage(ex.getMessage(), IMessageProvider.ERROR);
                  }
                }
              }
            });
          }
        }
        public Object getValue(Object element, String property) {
          if ("remoteUrl".equals(property) && element instanceof IProject) {
            URL remoteUrl = remotingProvider.getRemoteUrl((IProject)element);
            // An empty string opens the text editor blank when no URL is set yet.
            return remoteUrl != null ? remoteUrl.toExternalForm() : "";
          }
          return null;
        }
        public boolean canModify(Object element, String property) {
          if ("remoteUrl".equals(property)) {
            // Only projects that already have the nature can be edited, which matches the "<click
            // to set>" placeholder shown for them.
            if (element instanceof IProject && ProjectHelper.isJRebelProject((IProject)element)) {
              return true;
            } else {
              return false;
            }          
          }
          return false;
        }
      });
    }

    // Tree projects - column
    final TreeViewerColumn projectColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
    // Both resources belong to this column's label provider and are freed in its dispose override.
    final JavaUILabelProvider javaUILabelProvider = new JavaUILabelProvider();
    final LocalResourceManager workingSetImages = new LocalResourceManager(JFaceResources.getResources());
    projectColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public void dispose() {
        javaUILabelProvider.dispose();
        workingSetImages.dispose();
        super.dispose();
      }

      @Override
      public Image getImage(Object element) {
        if (element instanceof IWorkingSet) {
          // LocalResourceManager caches the images it creates, so asking again for the same
          // working set reuses one image, and disposing the manager frees all of them.
          return workingSetImages.createImage(((IWorkingSet)element).getImageDescriptor());
        } else if (element instanceof IProject) {
          return javaUILabelProvider.getImage(element);
        } else {
          return null;
        }
      }
      
      public String getText(Object element) {
        if (element instanceof IWorkingSet) {
          IWorkingSet ws = (IWorkingSet)element;
          return ws.getLabel();
        } else if (element instanceof IProject) {
          return ((IProject)element).getName();
        } else {
          // Any other element falls back to its toString, and null gives empty text.
          return element == null ? "" : element.toString(); //$NON-NLS-1$
        }
      }
    });

    final TreeColumn trclmnProject = projectColumn.getColumn();
    // Column widths are fixed in pixels: 278 for the project and 300 for the URL column.
    trclmnProject.setWidth(278);
    trclmnProject.setText("Project");
    
    // Tree right-click advanced settings
    final Label lblNoteRightClick = toolkit.createLabel(this, "Note: Right click for advanced settings.", SWT.NONE);
    lblNoteRightClick.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
    
    // Tree remoting URL - column
    if (isRemotingPresent) {
      final TreeViewerColumn remotingColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
      final TreeColumn trclmnRemoting = remotingColumn.getColumn();
      trclmnRemoting.setWidth(300);
      trclmnRemoting.setText("Deployment URL");
      trclmnRemoting.setToolTipText("Application's URL on the server for reloading remote deployments");
      
      remotingColumn.setLabelProvider(new ColumnLabelProvider() {
        @Override
        public Image getImage(Object element) {
          // Only projects with the remoting nature get the cloud icon, whether or not a URL is
          // set.
          if (element instanceof IProject && ProjectHelper.isJRebelRemotingProject((IProject)element)) {
            return ResourceManager.getPluginImage("org.zeroturnaround.eclipse.remoting", "icons/zt-cloud-icon.png");
          }
          return null;
        }
        
        @Override
        public Color getForeground(Object element) {
          // Trace: a row that is not an enabled project returns null (default colour); an enabled
          // project with remoting and a non-null URL also returns null; an enabled project without
          // remoting, or with remoting but no URL, is drawn gray so that the "<click to set>"
          // placeholder looks faint.
          if (element instanceof IProject && ProjectHelper.isJRebelProject((IProject)element)) {
            if (ProjectHelper.isJRebelRemotingProject((IProject)element)) {
              URL remoteUrl = remotingProvider.getRemoteUrl((IProject)element);
              if (remoteUrl != null) {
                return null;
              }
            }
          } else {
            return null; 
          }
          
          return ResourceManager.getColor(SWT.COLOR_GRAY);
        }
        
        public String getText(Object element) {
          if (element instanceof IProject && ProjectHelper.isJRebelProject((IProject)element)) {
            if (ProjectHelper.isJRebelRemotingProject((IProject)element)) {
              URL remoteUrl = remotingProvider.getRemoteUrl((IProject)element);
              if (remoteUrl != null) {
                return remoteUrl.toExternalForm();
              }
            }
            // Enabled projects without remoting also show this placeholder, because a URL can be
            // entered for them as well.
            return "<click to set>";
          } else {
            return null; 
          }
        }
      });
    }
    
    // TreeViewer settings
    treeViewer.setContentProvider(new ProjectModel.TreeContentProvider());
    // The workspace root is the input, and expanding to level 2 shows the first two levels of
    // whatever the content provider returns.
    treeViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
    treeViewer.expandToLevel(2);    
  }
  
  /**
   * Builds the context menu: toggle nature, advanced properties, and, only when remoting is
   * present, enable-remoting and synchronize items, each wrapped in an ActionAdapter that is fed
   * tree selection changes.
   */
  private void createTreeViewerMenu(Tree tree) {
    Menu menu = new Menu(tree);
    tree.setMenu(menu);
    
    mntmToggleJRebel = new MenuItem(menu, SWT.CHECK);
    mntmToggleJRebel.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/jrebel_16x16.png"));
    mntmToggleJRebel.setText("Toggle JRebel Nature");
    // After the nature toggle runs, the selected project's row is refreshed so its checkbox and
    // URL column match the new state.
    final ActionAdapter toggleJRebelAdapter = new ActionAdapter(menu, mntmToggleJRebel, new ToggleJRebelNatureAction()) {
      @Override
      public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        treeViewer.update(getSelectedProject(), null);
      }
    };
    
    new MenuItem(menu, SWT.SEPARATOR);
    
    mntmOpenRebelProperties = new MenuItem(menu, SWT.PUSH);
    mntmOpenRebelProperties.setText("Advanced Properties");
    final ActionAdapter adapterOpenRebelProperties = new ActionAdapter(menu, mntmOpenRebelProperties, new OpenJRebelProjectPropertiesAction());
    
    new MenuItem(menu, SWT.SEPARATOR);
    
    // Remoting items only when a remoting provider is installed
    final ActionAdapter adapterRemotingNature;
    final ActionAdapter adapterRemotingSync;
    if (isRemotingPresent) {
      // The provider must return at least two delegates: index 0 drives "Enable Remoting" and
      // index 1 drives "Synchronize".
      IObjectActionDelegate[] remotingDelegates = remotingProvider.getProjectMenuItemDelegates();
      
      MenuItem mntmEnableRemoting = new MenuItem(menu, SWT.CHECK);
      mntmEnableRemoting.setText("Enable Remoting");
      adapterRemotingNature = new ActionAdapter(menu, mntmEnableRemoting, remotingDelegates[0]) {
        @Override
        public void widgetSelected(SelectionEvent e) {
          super.widgetSelected(e);
          treeViewer.update(getSelectedProject(), null);
        }
      };
      
      MenuItem mntmRemotingSync = new MenuItem(menu, SWT.NONE);
      mntmRemotingSync.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.remoting", "icons/zt-cloud-icon.png"));
      mntmRemotingSync.setText("Synchronize");
      adapterRemotingSync = new ActionAdapter(menu, mntmRemotingSync, remotingDelegates[1]);
    } else {
      // The null adapters are skipped by the selection listener below.
      adapterRemotingNature = null;
      adapterRemotingSync = null;
    }

    // Update the menu item adapters whenever the tree selection changes
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        toggleJRebelAdapter.selectionChanged(event);
        adapterOpenRebelProperties.selectionChanged(event);
        if (adapterRemotingNature != null) {
          adapterRemotingNature.selectionChanged(event);
        }
        if (adapterRemotingSync != null) {
          adapterRemotingSync.selectionChanged(event);
        }
      }
    });
  }

  /**
   * Returns the first selected element if it is a project, or the project it adapts to; returns
   * null for an empty selection or any other element, and getAdapter may also return null.
   */
  protected IProject getSelectedProject() {
    ISelection selection = treeViewer.getSelection();
    if (selection instanceof IStructuredSelection) {
      Object firstElem = ((IStructuredSelection)selection).getFirstElement();
      if (firstElem != null) {
        if (firstElem instanceof IProject) {
          return (IProject)firstElem;
        } else if (firstElem instanceof IAdaptable) {
          return (IProject)((IAdaptable)firstElem).getAdapter(IProject.class);
        }
      }
    }

    return null;
  }
  
  /**
   * Supplies the viewer's own selection to the base menu-item adapter; the cast relies on the tree
   * viewer always returning a structured selection.
   */
  private class ActionAdapter extends ObjectActionMenuItemAdapter {
    public ActionAdapter(Menu menu, MenuItem menuItem, IObjectActionDelegate objectActionDelegate) {
      super(menu, menuItem, objectActionDelegate);
    }
    @Override
    protected IStructuredSelection getSelection() {
      return (IStructuredSelection) treeViewer.getSelection();
    }
  }
}

/*
 * Shows workspace projects, grouped under working sets, in a checkbox tree where a check mark
 * means the project has the nature enabled. Changing a check mark goes through
 * JRebelEnablementMonitor, and its completion callbacks refresh the affected rows. When a remoting
 * provider hook is found, a deployment URL column appears, and two more menu items are added for
 * remote support and synchronizing. Each context menu item is tied to an IObjectActionDelegate
 * through the inner ActionAdapter. ActionAdapter passes the tree's current selection to the
 * delegate when the menu is shown, when the selection changes and when the item is clicked.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.internal.ui.viewsupport.JavaUILabelProvider;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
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
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.actions.OpenJRebelProjectPropertiesAction;
import org.zeroturnaround.eclipse.config.components.ICheckStateAdapter;
import org.zeroturnaround.eclipse.config.components.ObjectActionMenuItemAdapter;
import org.zeroturnaround.eclipse.config.components.OpenLinkInExternalBrowserAdapter;
import org.zeroturnaround.eclipse.config.components.ZTCheckboxTreeViewer;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.jrebel.Messages;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.InvalidURLException;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.ToggleJRebelNatureAction;

/**
 * The section listing the workspace projects and their JRebel settings.
 */
public class ProjectsSection extends Composite {
  /**
   * Built on the current display, so the section must be created on the UI thread; it is disposed
   * together with the section.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private ZTCheckboxTreeViewer treeViewer;
  private MenuItem mntmToggleJRebel;
  private MenuItem mntmOpenRebelProperties;
  /**
   * isRemotingPresent is derived from this once, so the remoting column, cell editors and menu
   * items are either all built or all left out.
   */
  private IRebelRemotingProvider remotingProvider = (IRebelRemotingProvider) Hooks.getHookOpt(
      IRebelRemotingProvider.class, "org.zeroturnaround.eclipse.remotingProvider");
  /**
   * Field initializers run before the constructor body, so this flag is already set when
   * createTreeViewerMenu and the column setup read it.
   */
  private boolean isRemotingPresent = remotingProvider != null;

  /**
   * Constructs a new instance.
   * @param parent the parent component
   * @param style the component style
   * @param form the form used to show messages
   */
  public ProjectsSection(Composite parent, int style, final Form form) {
    super(parent, style);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));
    {
      FormText lblDescription = toolkit.createFormText(this, false);
      // The second argument true makes FormText parse the string as markup, so the anchor becomes
      // a hyperlink that reaches the listener added below.
      lblDescription.setText("<form><p>Check projects to enable JRebel. Open advanced settings and set the Deployment URL to enable <a href=\"http://manuals.talnolio.com/jrebel/remoteserver/eclipse.html?source=eclipse-config\">remote server support</a>.</p></form>", true, false);
      lblDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      lblDescription.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());
    }
    {
      this.treeViewer = new ZTCheckboxTreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);
      Tree tree = treeViewer.getTree();
      // The menu is built right after treeViewer is assigned, because its adapters and listener
      // use the viewer.
      createTreeViewerMenu(tree);

      tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      tree.setHeaderVisible(true);
      toolkit.paintBordersFor(tree);

      {
        ICheckStateAdapter checkStateAdapter = new ICheckStateAdapter() {
          public boolean isChecked(Object element) {
            if (element instanceof IProject) {
              IProject project = (IProject) element;
              return ProjectHelper.isJRebelProject(project);
            } else if (element instanceof IWorkingSet) {
              IWorkingSet workingSet = (IWorkingSet) element;
              IProject[] projects = ProjectModel.getAllJavaProjectsIn(workingSet);
              // A working set counts as checked only if it has at least one Java project and all
              // of them have the nature, so an empty set shows unchecked. With three projects, two
              // enabled, the loop reaches the third, sets false and stops.
              boolean forAll = projects.length > 0;
              for (IProject project : projects) {
                if (!ProjectHelper.isJRebelProject(project)) {
                  forAll = false;
                  break;
                }
              }
              return forAll;
            }
            return false;
          }
          public void checkStateChanged(final CheckStateChangedEvent event) {
            // BusyIndicator shows a busy cursor while the enablement update runs.
            BusyIndicator.showWhile(getDisplay(), new Runnable() {
              public void run() {
                boolean checked = event.getChecked();
                if (event.getElement() instanceof IProject) {
                  final IProject project = (IProject) event.getElement();
                  JRebelEnablementMonitor monitor = new JRebelEnablementMonitor(getShell());
                  // After one project changes, its row is refreshed and then every working-set
                  // row, since a set's check mark depends on all its projects.
                  monitor.updateEnablement(project, checked, new Runnable() {
                    public void run() {
                      treeViewer.update(project, null);
                      updateWorkingSets();
                    }
                  });
                } else if (event.getElement() instanceof IWorkingSet) {
                  IWorkingSet workingSet = (IWorkingSet) event.getElement();
                  IProject[] projects = ProjectModel.getAllJavaProjectsIn(workingSet);
                  for (final IProject project : projects) {
                    // Only projects whose state differs from the new check mark are updated. For a
                    // set with two enabled projects and one disabled, checking it updates just the
                    // disabled one.
                    if (ProjectHelper.isJRebelProject(project) != checked) {
                      JRebelEnablementMonitor monitor = new JRebelEnablementMonitor(getShell());
                      monitor.updateEnablement(project, checked, new Runnable() {
                        public void run() {
                          treeViewer.update(project, null);
                        }
                      });
                    }
                  }
                }
              }
            });
          }
        };
        treeViewer.setCheckStateAdapter(checkStateAdapter);
      }
      {
        if (isRemotingPresent) {
          // create editing support:
          CellEditor[] editors = new CellEditor[3];
          // Cell editors are matched to columns by index.
          editors[0] = new TextCellEditor(tree);
          editors[1] = new TextCellEditor(tree);
          editors[2] = new TextCellEditor(tree);
          treeViewer.setCellEditors(editors);
          {
            // specify columns and the cell modifier:
            treeViewer.setColumnProperties(new String[] {"project", "remoteUrl"});
            treeViewer.setCellModifier(new ICellModifier() {
              public boolean canModify(Object element, String property) {
                // Returns false for every element and property, so the viewer starts no cell edit.
                return false;
              }
              public Object getValue(final Object element, final String property) {
                if ("remoteUrl".equals(property) && element instanceof IProject) {
                  String val = remotingProvider.getRemoteUrlsExternalForm((IProject) element);
                  // A null URL becomes an empty string so the text editor always gets a String.
                  return (val != null) ? val : "";
                }
                return null;
              }
              public void modify(final Object element, final String property, final Object value) {
                // modify receives the TreeItem rather than the model element, so the project is
                // read from getData().
                if (element instanceof TreeItem && "remoteUrl".equals(property)) {
                  BusyIndicator.showWhile(getDisplay(), new Runnable() {
                    public void run() {
                      Object data = ((TreeItem) element).getData();
                      if (data instanceof IProject) {
                        try {
                          String urlValue = (String) value;
                          // Blank or whitespace-only input clears the URLs by passing null.
                          if (urlValue == null || urlValue.trim().length() == 0) {
                            remotingProvider.setRemoteUrls((IProject) data, null, null); // setting empty URL
                          } else {
                            String title = Messages.remoting_localhost_warning_title;
                            String message =
                                Messages.remoting_localhost_warning_part1 + urlValue
                                    + Messages.remoting_localhost_warning_part2;
                            // When containsNewLocalhost reports true, the user must confirm.
                            // Answering no returns before the form message and the row are
                            // touched.
                            if (!remotingProvider.containsNewLocalhost((IProject) data, urlValue)
                                || MessageDialog.openQuestion(getShell(), title, message)) {
                              remotingProvider.setRemoteUrls((IProject) data, urlValue, null);
                            } else
                              return; // don't update URL in TreeViewer if user cancelled changing an URL with localhost
                          }
                          // Clears any earlier error once the URL has been stored.
                          form.setMessage(null);
                          treeViewer.update(data, null);
                        } catch (MalformedURLException e) {
                          // Parse failures become an error message on the form instead of
                          // propagating, and the row is not updated.
                          form.setMessage("Invalid URL: " + e.getMessage(), IMessageProvider.ERROR);
                        } catch (InvalidURLException e) {
                          form.setMessage(e.getMessage(), IMessageProvider.ERROR);

                        }
                      }
                    }
                  });
                }
              }
            });
          }
        }
        {
          final TreeViewerColumn projectColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
          // One JavaUILabelProvider instance supplies the icons for every project row.
          final JavaUILabelProvider javaUILabelProvider = new JavaUILabelProvider();
          projectColumn.setLabelProvider(new ColumnLabelProvider() {
            public Image getImage(Object element) {
              if (element instanceof IWorkingSet) {
                ImageDescriptor descriptor = ((IWorkingSet) element).getImageDescriptor();
                if (descriptor == null) {
                  // Falls back to the workbench's generic working-set image; if that is also
                  // missing, the row shows no image.
                  descriptor = WorkbenchImages.getImageDescriptor("IMG_OBJ_WORKING_SETS");
                }
                return ((descriptor != null) ? ResourceManager.getImage(descriptor) : null);
              } else if (element instanceof IProject) {
                return javaUILabelProvider.getImage(element);
              }
              return null;
            }
            public String getText(Object element) {
              if (element instanceof IWorkingSet) {
                IWorkingSet ws = (IWorkingSet) element;
                return ws.getLabel();
              } else if (element instanceof IProject) {
                return ((IProject) element).getName();
              } else {
                // Other elements fall back to toString(), and a null element gets an empty label.
                return (element == null) ? "" : element.toString();
              }
            }
          });

          TreeColumn trclmnProject = projectColumn.getColumn();
          trclmnProject.setWidth(278);
          trclmnProject.setText("Project");
          // Created after the tree, so in the one-column grid the hint sits below it.
          Label lblNoteRightClick = toolkit.createLabel(this, "Note: Right click for advanced settings.", SWT.NONE);
          lblNoteRightClick.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
        }
        {
          if (isRemotingPresent) {
            final TreeViewerColumn remotingColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
            TreeColumn trclmnRemoting = remotingColumn.getColumn();
            trclmnRemoting.setWidth(300);
            trclmnRemoting.setText("Deployment URL(s)");
            trclmnRemoting.setToolTipText("Application's deployment URL on the remote server.");
            remotingColumn.setLabelProvider(new ColumnLabelProvider() {
              public Image getImage(Object element) {
                // The cloud icon is shown only for projects with remote support enabled.
                if (element instanceof IProject && ProjectHelper.isJRebelRemotingProject((IProject) element)) {
                  return ResourceManager.getPluginImage("org.zeroturnaround.eclipse.remoting", "icons/zt-cloud-icon.png");
                }
                return null;
              }
              public Color getForeground(Object element) {
                // Gray means the project has the nature but either lacks remote support or
                // getRemoteUrls returns null; null keeps the default color, including for projects
                // without the nature.
                if (element instanceof IProject && ProjectHelper.isJRebelProject((IProject) element)) {
                  if (ProjectHelper.isJRebelRemotingProject((IProject) element)) {
                    URL[] remoteUrls = remotingProvider.getRemoteUrls((IProject) element);
                    if (remoteUrls != null) { // valid URL
                      return null;
                    }
                  }
                  return ResourceManager.getColor(SWT.COLOR_GRAY); // disabled (gray color)
                } // else - not JRebel project
                return null;
              }
              public String getText(Object element) {
                // Text appears only for projects with the nature, remote support and a non-null
                // URL array; every other case returns null, so the cell stays blank.
                if (element instanceof IProject && ProjectHelper.isJRebelProject((IProject) element)) {
                  if (ProjectHelper.isJRebelRemotingProject((IProject) element)) {
                    URL[] remoteUrls = remotingProvider.getRemoteUrls((IProject) element);
                    if (remoteUrls != null) { // valid URL
                      return remotingProvider.getRemoteUrlsExternalForm((IProject) element);
                    }
                    return null;
                  }
                  return null;
                } // else - not JRebel project
                return null;
              }
            });
          }
        }

        {
          // The content provider is set before the input so the viewer can ask it for the
          // workspace root's children.
          this.treeViewer.setContentProvider(new ProjectModel.TreeContentProvider());
          this.treeViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
          this.treeViewer.expandToLevel(2); // project-level
        }
      }
    }
  }

  /**
   * Create menu items for the tree viewer.
   * @param tree the tree
   */
  private void createTreeViewerMenu(Tree tree) {
    // Menu for Projects tree
    Menu menu = new Menu(tree);
    // setMenu makes this menu pop up on a right-click anywhere in the tree.
    tree.setMenu(menu);

    // JRebel nature menu item
    mntmToggleJRebel = new MenuItem(menu, SWT.CHECK);
    mntmToggleJRebel.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config",
        "icons/jrebel_16x16.png"));
    mntmToggleJRebel.setText("Toggle JRebel Nature");
    // After the delegate runs, the first selected project's row and all working-set rows are
    // refreshed, since toggling the nature changes both check marks.
    final ActionAdapter toggleJRebelAdapter = new ActionAdapter(menu, mntmToggleJRebel, new ToggleJRebelNatureAction()) {
      @Override
      public void widgetSelected(SelectionEvent e) {
        super.widgetSelected(e);
        treeViewer.update(getSelectedProject(), null);
        updateWorkingSets();
      }
    };

    new MenuItem(menu, SWT.SEPARATOR);

    // Advanced properties menu item
    mntmOpenRebelProperties = new MenuItem(menu, SWT.PUSH);
    mntmOpenRebelProperties.setText("Advanced Properties");
    // Passed to the properties action, which decides when to call it; it refreshes the selected
    // project's row.
    Runnable onSaveAction = new Runnable() {
      public void run() {
        treeViewer.update(getSelectedProject(), null);
      }
    };
    final ActionAdapter adapterOpenRebelProperties =
        new ActionAdapter(menu, mntmOpenRebelProperties, new OpenJRebelProjectPropertiesAction(onSaveAction, null));

    new MenuItem(menu, SWT.SEPARATOR);

    final ActionAdapter adapterRemotingNature;
    final ActionAdapter adapterRemotingSync;
    if (isRemotingPresent) {
      // Remote properties delegates
      final IObjectActionDelegate[] remotingDelegates = remotingProvider.getProjectMenuItemDelegates();

      // Remote Nature
      MenuItem mntmEnableRemoting = new MenuItem(menu, SWT.CHECK);
      mntmEnableRemoting.setText("Enable remote server support");
      adapterRemotingNature = new ActionAdapter(menu, mntmEnableRemoting, remotingDelegates[0]) {
        public void widgetSelected(SelectionEvent e) {
          super.widgetSelected(e);
          treeViewer.update(getSelectedProject(), null);
        }
      };
      // Synchronize
      MenuItem mntmRemotingSync = new MenuItem(menu, SWT.NONE);
      mntmRemotingSync.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.remoting",
          "icons/zt-cloud-icon.png"));
      mntmRemotingSync.setText("Synchronize");
      adapterRemotingSync = new ActionAdapter(menu, mntmRemotingSync, remotingDelegates[1]);
    } else {
      // Null adapters mark remoting as absent; the listener below checks only
      // adapterRemotingNature, since both are always set together.
      adapterRemotingNature = null;
      adapterRemotingSync = null;
    }

    // Connect actions with the treeviewer
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        toggleJRebelAdapter.selectionChanged(event);
        adapterOpenRebelProperties.selectionChanged(event);
        if (adapterRemotingNature != null) {
          adapterRemotingNature.selectionChanged(event);
          adapterRemotingSync.selectionChanged(event);
        }
      }
    });
  }

  /**
   * Refreshes every working-set row; callers use it after a single project changes, because a
   * set's check mark is derived from its projects.
   */
  private void updateWorkingSets() {
    IWorkingSet[] workingSets = ProjectModel.getWorkingSets();
    treeViewer.update(workingSets, null);
  }

  /**
   * Returns the first selected element as a project, either directly or through IAdaptable.
   * Returns null when nothing is selected, when the element is neither a project nor adaptable, or
   * when its adapter returns null.
   */
  protected IProject getSelectedProject() {
    ISelection selection = treeViewer.getSelection();
    if (selection instanceof IStructuredSelection) {
      Object firstElem = ((IStructuredSelection) selection).getFirstElement();
      if (firstElem != null) {
        if (firstElem instanceof IProject) {
          return (IProject) firstElem;
        } else if (firstElem instanceof IAdaptable) {
          return (IProject) ((IAdaptable) firstElem).getAdapter(IProject.class);
        }
      }
    }
    return null;
  }

  /**
   * Ties the menu adapters to this tree: the selection their delegates receive is the tree
   * viewer's current selection.
   */
  private class ActionAdapter extends ObjectActionMenuItemAdapter {
    public ActionAdapter(Menu menu, MenuItem menuItem, IObjectActionDelegate objectActionDelegate) {
      super(menu, menuItem, objectActionDelegate);
    }

    protected IStructuredSelection getSelection() {
      // The cast relies on the tree viewer returning a structured selection.
      return (IStructuredSelection) treeViewer.getSelection();
    }
  }
}

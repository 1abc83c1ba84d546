/*
 * Stand-in for WTP's server editor (org.eclipse.wst.server.ui): one Overview page that edits a working
 * copy of the server. The sections contributed through org.eclipse.wst.server.ui.editorPageSections
 * for the server's type (typeIds, comma-separated, '*' as wildcard) are placed in order ("order")
 * into the left or right column (insertionId ...overview.left / ...overview.right). Save saves the
 * working copy; when the server is saved elsewhere an unchanged working copy takes the new state.
 */
package org.eclipse.wst.server.ui.internal.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;

/**
 * Page contributions through org.eclipse.wst.server.ui.editorPages are not read here, whereas
 * WTP's editor adds a page for each contribution that matches the server type.
 */
public class ServerEditor extends ServerEditorPart implements IServerLifecycleListener, PropertyChangeListener {

  public static final String ID = "org.eclipse.wst.server.ui.editor";
  private static final String RIGHT = "org.eclipse.wst.server.editor.overview.right";

  private IServer original;
  private final List<ServerEditorSection> left = new ArrayList<>();
  private final List<ServerEditorSection> right = new ArrayList<>();
  private ScrolledForm form;

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    original = input instanceof ServerEditorInput serverInput ? ServerCore.findServer(serverInput.serverId()) : null;
    if (original == null) {
      throw new PartInitException("No such server: " + input.getName());
    }
    setSite(site);
    setInput(input);
    setPartName(original.getName());
    server = original.createWorkingCopy();
    server.addPropertyChangeListener(this);
    ServerCore.addServerLifecycleListener(this);

    String typeId = original.getServerType() == null ? "" : original.getServerType().getId();
    IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.wst.server.ui.editorPageSections");
    Arrays.sort(elements, Comparator.comparingInt(ServerEditor::order));
    for (IConfigurationElement element : elements) {
      if (supports(element.getAttribute("typeIds"), typeId)) {
        try {
          ServerEditorSection section = (ServerEditorSection) element.createExecutableExtension("class");
          section.setServerEditorPart(this);
          section.init(site, input);
          (RIGHT.equals(element.getAttribute("insertionId")) ? right : left).add(section);
        } catch (CoreException | RuntimeException e) {
          Platform.getLog(ServerEditor.class).error("Cannot create the server editor section " + element.getAttribute("id"), e);
        }
      }
    }
  }

  private static int order(IConfigurationElement element) {
    try {
      return Integer.parseInt(element.getAttribute("order"));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** typeIds: comma-separated server type ids, each may end in '*'; none means every type. */
  private static boolean supports(String typeIds, String typeId) {
    if (typeIds == null) {
      return true;
    }
    for (String pattern : typeIds.split(",")) {
      pattern = pattern.trim();
      if (pattern.endsWith("*") ? typeId.startsWith(pattern.substring(0, pattern.length() - 1)) : typeId.equals(pattern)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void createPartControl(Composite parent) {
    FormToolkit toolkit = getFormToolkit(parent.getDisplay());
    form = toolkit.createScrolledForm(parent);
    form.setText("Overview");
    toolkit.decorateFormHeading(form.getForm());
    form.getBody().setLayout(new GridLayout(2, true));
    for (List<ServerEditorSection> sections : List.of(left, right)) {
      Composite column = toolkit.createComposite(form.getBody());
      column.setLayout(new GridLayout());
      column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      for (ServerEditorSection section : sections) {
        try {
          section.createSection(column);
        } catch (RuntimeException e) {
          Platform.getLog(ServerEditor.class).error("Cannot show a server editor section", e);
        }
      }
    }
    form.reflow(true);
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    try {
      server.save(false, monitor);
    } catch (CoreException e) {
      ErrorDialog.openError(getSite().getShell(), "Save Server", null, e.getStatus());
    }
    firePropertyChange(PROP_DIRTY);
  }

  @Override
  public void doSaveAs() {
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  @Override
  public boolean isDirty() {
    return server.isDirty();
  }

  @Override
  public void setFocus() {
    form.setFocus();
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    inUi(() -> {
      setPartName(server.getName());
      firePropertyChange(PROP_DIRTY);
    });
  }

  @Override
  public void serverChanged(IServer changed) {
    if (changed == original && !server.isDirty()) {
      ((ServerWorkingCopy) server).revert();
    }
    inUi(() -> firePropertyChange(PROP_DIRTY));
  }

  @Override
  public void serverRemoved(IServer removed) {
    if (removed == original) {
      inUi(() -> getSite().getPage().closeEditor(this, false));
    }
  }

  @Override
  public void serverAdded(IServer added) {
  }

  private static void inUi(Runnable runnable) {
    if (Display.getCurrent() != null) {
      runnable.run();
    } else {
      Display.getDefault().asyncExec(runnable);
    }
  }

  @Override
  public void dispose() {
    ServerCore.removeServerLifecycleListener(this);
    if (server != null) {
      server.removePropertyChangeListener(this);
    }
    left.forEach(ServerEditorSection::dispose);
    right.forEach(ServerEditorSection::dispose);
    super.dispose();
  }
}

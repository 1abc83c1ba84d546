/*
 * Stand-in for WTP's ServerEditorSection (org.eclipse.wst.server.ui): a section contributed to the
 * server editor through org.eclipse.wst.server.ui.editorPageSections. The editor makes one per
 * contribution, then calls setServerEditorPart, init and createSection (with the page column as
 * parent, shared with the other sections there) and at last dispose.
 */
package org.eclipse.wst.server.ui.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public abstract class ServerEditorSection {

  /** The edited working copy, set by init. */
  protected IServerWorkingCopy server;
  private ServerEditorPart editor;
  private Shell shell;

  public void setServerEditorPart(ServerEditorPart editor) {
    this.editor = editor;
  }

  public void init(IEditorSite site, IEditorInput input) {
    server = editor.getServer();
  }

  public void createSection(Composite parent) {
    shell = parent.getShell();
  }

  public void dispose() {
  }

  /** The shell of the composite the section was created in. */
  public Shell getShell() {
    return shell;
  }

  protected FormToolkit getFormToolkit(Display display) {
    return editor.getFormToolkit(display);
  }
}

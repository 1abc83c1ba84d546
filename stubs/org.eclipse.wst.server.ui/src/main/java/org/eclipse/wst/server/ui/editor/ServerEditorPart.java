/*
 * Stand-in for WTP's ServerEditorPart (org.eclipse.wst.server.ui, not served by any registry): a page
 * of the server editor. It edits a working copy of the server, which the editor's save saves.
 */
package org.eclipse.wst.server.ui.editor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public abstract class ServerEditorPart extends EditorPart {

  protected IServerWorkingCopy server;
  private FormToolkit toolkit;

  /** The edited working copy; it is also an IServer. */
  public IServerWorkingCopy getServer() {
    return server;
  }

  /** The page's form toolkit, shared by its sections. */
  public FormToolkit getFormToolkit(Display display) {
    if (toolkit == null) {
      toolkit = new FormToolkit(display);
    }
    return toolkit;
  }

  @Override
  public void dispose() {
    if (toolkit != null) {
      toolkit.dispose();
    }
    super.dispose();
  }
}

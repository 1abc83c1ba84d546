/*
 * Stand-in for WTP's ServerEditorInput (org.eclipse.wst.server.ui): names the server an editor edits;
 * equal inputs (same server id) share one editor.
 */
package org.eclipse.wst.server.ui.internal.editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.ui.internal.ImageResource;

public record ServerEditorInput(String serverId) implements IEditorInput {

  @Override
  public boolean exists() {
    return ServerCore.findServer(serverId) != null;
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return ImageResource.getImageDescriptor(ImageResource.IMG_SERVER);
  }

  @Override
  public String getName() {
    IServer server = ServerCore.findServer(serverId);
    return server == null ? serverId : server.getName();
  }

  @Override
  public IPersistableElement getPersistable() {
    // Null keeps the workbench from restoring this editor after a restart; WTP's input persists
    // itself.
    return null;
  }

  @Override
  public String getToolTipText() {
    return getName();
  }

  @Override
  public <T> T getAdapter(Class<T> adapter) {
    return null;
  }
}

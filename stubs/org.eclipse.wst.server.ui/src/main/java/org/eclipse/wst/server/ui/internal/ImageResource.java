/*
 * Stand-in for WTP's ImageResource (org.eclipse.wst.server.ui): images by key. A server type id gives
 * the server image (the stand-in has one image for every type); other keys give null.
 */
package org.eclipse.wst.server.ui.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.server.core.ServerCore;

public class ImageResource {

  public static final String IMG_SERVER = "server";

  public static ImageDescriptor getImageDescriptor(String key) {
    return IMG_SERVER.equals(key) || ServerCore.findServerType(key) != null
        ? ServerUIPlugin.getInstance().getImageRegistry().getDescriptor(IMG_SERVER) : null;
  }

  /** Shared image, not to be disposed. */
  public static Image getImage(String key) {
    return getImageDescriptor(key) == null ? null : ServerUIPlugin.getInstance().getImageRegistry().get(IMG_SERVER);
  }
}

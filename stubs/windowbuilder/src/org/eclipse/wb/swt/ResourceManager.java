/*
 * Stand-in for WindowBuilder's generated helper of the same name (no registry serves it): loads and
 * caches images from a bundle by path (a path the bundle does not hold gives null) or by descriptor.
 */
package org.eclipse.wb.swt;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class ResourceManager extends SWTResourceManager {

  private static final Map<String, Image> images = new HashMap<String, Image>();
  private static final Map<ImageDescriptor, Image> descriptorImages = new HashMap<ImageDescriptor, Image>();

  /**
   * A null descriptor throws a NullPointerException here, whereas WindowBuilder's
   * ResourceManager.getImage returns null for it.
   */
  public static Image getImage(ImageDescriptor descriptor) {
    Image image = descriptorImages.get(descriptor);
    if (image == null || image.isDisposed()) {
      image = descriptor.createImage();
      descriptorImages.put(descriptor, image);
    }
    return image;
  }

  public static Image getPluginImage(String symbolicName, String path) {
    String key = symbolicName + ':' + path;
    Image image = images.get(key);
    if (image == null || image.isDisposed()) {
      ImageDescriptor descriptor = getPluginImageDescriptor(symbolicName, path);
      if (descriptor == null) {
        return null;
      }
      image = descriptor.createImage(false);
      if (image != null) {
        images.put(key, image);
      }
    }
    return image;
  }

  public static ImageDescriptor getPluginImageDescriptor(String symbolicName, String path) {
    Bundle bundle = Platform.getBundle(symbolicName);
    if (bundle == null) {
      return null;
    }
    URL url = FileLocator.find(bundle, new Path(path), null);
    return url == null ? null : ImageDescriptor.createFromURL(url);
  }

}

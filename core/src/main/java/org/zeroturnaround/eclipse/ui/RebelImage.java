package org.zeroturnaround.eclipse.ui;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Images of the core plug-in, kept in its image registry: shared, not to be disposed.
 */
public enum RebelImage {

  JREBEL("icons/jrebel_16x16.png");

  private final String path;

  RebelImage(String path) {
    this.path = path;
  }

  public Image getImage() {
    ImageRegistry registry = RebelPlugin.getDefault().getImageRegistry();
    if (registry.getDescriptor(path) == null) {
      registry.put(path, RebelPlugin.getImageDescriptor(path));
    }
    return registry.get(path);
  }

}

package org.zeroturnaround.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Instances of the classes that bundles contribute to one of our extension points. Every element
 * of the extension point that has a "class" attribute gives one instance, in the order the registry
 * lists them; a class that cannot be created is logged and skipped.
 */
public class Hooks {

  private static final RebelLog log = RebelLog.getInstance(Hooks.class);

  public static <T> List<T> getHookList(Class<T> type, String extensionPointId) {
    List<T> hooks = new ArrayList<T>();
    if (!Platform.isRunning()) {
      return hooks;
    }
    for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId)) {
      if (element.getAttribute("class") == null) {
        continue;
      }
      try {
        Object hook = element.createExecutableExtension("class");
        if (type.isInstance(hook)) {
          hooks.add(type.cast(hook));
        } else {
          log.warn("{} contributed to {} is not a {}", hook.getClass().getName(), extensionPointId, type.getName());
        }
      } catch (CoreException e) {
        log.error("Could not create the hook {} of {}", element.getAttribute("class"), extensionPointId, e);
      }
    }
    return hooks;
  }

  /**
   * The first hook, or null when nothing is contributed.
   */
  public static <T> T getHookOpt(Class<T> type, String extensionPointId) {
    List<T> hooks = getHookList(type, extensionPointId);
    return hooks.isEmpty() ? null : hooks.get(0);
  }

}

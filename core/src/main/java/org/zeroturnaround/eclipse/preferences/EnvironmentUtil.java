package org.zeroturnaround.eclipse.preferences;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

/**
 * Facts about the IDE and the machine it runs on.
 */
public class EnvironmentUtil {

  public static boolean isWindows() {
    return Platform.OS_WIN32.equals(Platform.getOS());
  }

  /**
   * Whether the IDE is MyEclipse, which brings its own server tools.
   */
  public static boolean isMyEclipse() {
    return Platform.getBundle("com.genuitec.eclipse.easie.core") != null;
  }

  public static File getWorkspaceLocationAsFile() {
    return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
  }

}

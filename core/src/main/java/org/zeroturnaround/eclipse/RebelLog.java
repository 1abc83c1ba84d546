package org.zeroturnaround.eclipse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The core plug-in's logger. Instances log like Log; the static methods log under this class's
 * name. Once the core plug-in has started, every line goes to the Eclipse log.
 */
public class RebelLog extends Log {

  private static final RebelLog DEFAULT = new RebelLog(RebelLog.class.getName());

  protected RebelLog(String name) {
    super(name);
  }

  public static RebelLog getInstance(Class<?> klass) {
    return new RebelLog(klass.getName());
  }

  public static RebelLog getInstance(String name) {
    return new RebelLog(name);
  }

  public static void info(String message) {
    DEFAULT.log(Level.INFO, message, null);
  }

  public static void debug(String message) {
    DEFAULT.log(Level.DEBUG, message, null);
  }

  public static void log(Throwable t) {
    DEFAULT.error(t);
  }

  /**
   * Writes the status as it is into the Eclipse log.
   */
  public static void log(IStatus status) {
    if (Platform.isRunning()) {
      Platform.getLog(RebelPlugin.class).log(status);
    }
  }

  public static void eclipseError(String message, Throwable t) {
    DEFAULT.error(message, t);
  }

  public static IStatus newErrorStatus(String message, Throwable t) {
    return new Status(IStatus.ERROR, RebelPlugin.PLUGIN_ID, message, t);
  }

}

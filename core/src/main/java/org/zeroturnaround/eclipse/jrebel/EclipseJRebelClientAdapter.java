package org.zeroturnaround.eclipse.jrebel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.config.ConfigurationSaveQueue;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.HostAdapter;
import org.zeroturnaround.jrebel.client.spi.HostLogAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The Eclipse side of the client library: its errors go to the Eclipse log, its configuration is
 * saved in the background, and the loggers write into the Eclipse log.
 */
public class EclipseJRebelClientAdapter extends JRebelClientAdapter implements HostAdapter {

  private final HostLogAdapter logAdapter = new HostLogAdapter() {
    public void log(Throwable t) {
      write(IStatus.ERROR, "Client library", String.valueOf(t.getMessage()), t);
    }
  };

  /**
   * Makes this the host of the client library and of the loggers; called when the core plug-in
   * starts.
   */
  public static void install() {
    EclipseJRebelClientAdapter adapter = new EclipseJRebelClientAdapter();
    Host.set(adapter);
    setInstance(adapter);
    Log.setAppender(new Log.Appender() {
      public boolean isEnabled(Log.Level level) {
        return level.compareTo(Log.Level.INFO) >= 0 || isDebugLogging();
      }

      public void append(Log.Level level, String logger, String message, Throwable t) {
        int severity = level == Log.Level.ERROR ? IStatus.ERROR : level == Log.Level.WARN ? IStatus.WARNING : IStatus.INFO;
        write(severity, logger, message, t);
      }
    });
  }

  /**
   * The IDE's temporary folder is JRebel.getEclipseTempDir().
   */
  public ClientSettings getClientSettings() {
    return () -> JRebel.getEclipseTempDir();
  }

  /**
   * An Eclipse progress monitor as library code sees it.
   */
  public static ProgressMonitor wrapMonitor(final IProgressMonitor monitor) {
    return new ProgressMonitor() {
      public boolean isCanceled() {
        return monitor != null && monitor.isCanceled();
      }

      public void subTask(String name) {
        if (monitor != null) {
          monitor.subTask(name);
        }
      }
    };
  }

  public HostLogAdapter getLog() {
    return logAdapter;
  }

  public void asyncSaveConfiguration(JRebelConfiguration configuration) {
    ConfigurationSaveQueue.schedule(configuration);
  }

  /**
   * Debug and trace lines are kept when the agent log level on the Advanced tab asks for them.
   */
  private static boolean isDebugLogging() {
    LogLevel level = JRebelConfiguration.getDefault().logLevel().getValueOrDefault();
    return level == LogLevel.DEBUG || level == LogLevel.TRACE;
  }

  private static void write(int severity, String logger, String message, Throwable t) {
    String text = logger.substring(logger.lastIndexOf('.') + 1) + ": " + message;
    RebelLog.log(new Status(severity, RebelPlugin.PLUGIN_ID, text, t));
  }

  /**
   * Only a subclass of JRebelClientHost may set its adapter.
   */
  private static class Host extends JRebelClientHost {
    static void set(HostAdapter hostAdapter) {
      adapter = hostAdapter;
    }
  }

}

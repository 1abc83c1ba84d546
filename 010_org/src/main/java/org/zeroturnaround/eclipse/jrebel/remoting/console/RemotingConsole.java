/*
 * Static entry point for writing timestamped lines to the remoting console. Each call finds or
 * creates the console through RemotingConsoleFactory, then prints to that console's out stream or
 * error stream. A debug flag, read from the plugin preference store, controls whether debug lines
 * and stack traces are printed. A listener keeps that flag in step with later preference changes.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class RemotingConsole {

  /**
   * Read once when the class loads. The static block below then refreshes it whenever the
   * "jrebel.remoting.debugOutput" preference changes.
   */
  private static boolean isDebug = RemotingPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.debugOutput"); 

  static {
    // Check for debug option
    RemotingPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        if("jrebel.remoting.debugOutput".equals(event.getProperty())) {
          isDebug = RemotingPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.debugOutput");
        }
      }
    });
  }

  public static RemotingConsoleImpl getConsole() {
    return RemotingConsoleFactory.findOrCreateConsole();
  }

  public static void echo(String string) {
    getConsole().getOutStream().println(getTimestamp() + string);
  }
  
  public static void debug(String string) {
    if(isDebug()) {
      getConsole().getOutStream().println(getTimestamp() + string);
    }
  }

  public static void error(String string) {
    getConsole().getErrorStream().println(getTimestamp() + string);
  }

  /**
   * The message line is printed every time; the stack trace follows on the error stream only when
   * debug output is on.
   */
  public static void error(Throwable e) {
    getConsole().getErrorStream().println(getTimestamp() + e.getMessage());
    if(isDebug()) {
      PrintStream ps = new PrintStream(getConsole().getErrorStream());
      e.printStackTrace(ps);
      ps.flush();
    }
  }

  public static void trace(String string) {
  }

  /**
   * A new formatter is built on each call, so callers never share a formatter instance. The prefix
   * has the form "[yyyy-MM-dd HH:mm:ss] ", which is 22 characters including the trailing space.
   */
  private static String getTimestamp() {
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    String ret = "[" + timestampFormat.format(new Date()) + "] ";
    return ret; 
  }
  
  public static boolean isDebug() {
    return isDebug;
  }
}

/*
 * A static facade for writing to one shared remoting console. createConsole must run before any
 * write method, since they all dereference the static console field; it reuses a console of the
 * matching type already registered with the console manager, or else creates and registers one.
 * Each write picks one of the console's three colored streams, adds a timestamp if that preference
 * is on, then prints; debug messages and exception traces appear only when the debug preference is
 * on.
 */
package org.zeroturnaround.eclipse.remoting.console;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsoleStream;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class JrConsole {

  private static JrConsoleImpl console = null;

  public static void createConsole() {
    IConsoleManager conMan = ConsolePlugin.getDefault().getConsoleManager();
    IConsole[] existing = conMan.getConsoles();

    // Reusing an existing console keeps repeated calls from registering duplicate consoles.
    for (int i = 0; i < existing.length; i++)
      if (JrConsoleImpl.CONSOLE_TYPE.equals(existing[i].getType())) {
        console = (JrConsoleImpl) existing[i];
        return;
      }

    ImageDescriptor img = RemotingPlugin.getImageDescriptor("/icons/zt-cloud-icon.png");
    console = new JrConsoleImpl(img);
    conMan.addConsoles(new IConsole[] {console});
  }

  public static void destroyConsole() {
    IConsoleManager conMan = ConsolePlugin.getDefault().getConsoleManager();
    conMan.removeConsoles(new IConsole[] {console});
    console = null;
  }

  public static void success(String message) {
    printTimestamp(console.getGreenStream());
    console.getGreenStream().println(message);
  }

  public static void echo(String message) {
    printTimestamp(console.getOutStream());
    console.getOutStream().println(message);
  }

  public static void debug(String message) {
    if (isDebug()) {
      printTimestamp(console.getOutStream());
      console.getOutStream().println(message);
    }
  }

  public static void error(String message) {
    printTimestamp(console.getErrorStream());
    console.getErrorStream().println(message);
  }

  /**
   * Unlike error(String), this prints stack traces only in debug mode; flushing the wrapping
   * PrintStream pushes the trace through to the console stream.
   */
  public static void error(Throwable e) {
    if (isDebug()) {
      printTimestamp(console.getErrorStream());
      final PrintStream ps = new PrintStream(console.getErrorStream());
      e.printStackTrace(ps);
      ps.flush();
    }
  }

  private static void printTimestamp(MessageConsoleStream stream) {
    // The message gets a bracketed 24-hour timestamp and a trailing space in front of it, and the
    // English locale fixes how the date is written.
    if (isTimestamps()) {
      final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
          Locale.ENGLISH);
      stream.print("[" + timestampFormat.format(new Date()) + "] ");
    }
  }

  /**
   * Both flags are read from the plugin preference store on every call, so a changed preference
   * applies from the next message on.
   */
  public static boolean isDebug() {
    return RemotingPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.debugOutput");
  }

  public static boolean isTimestamps() {
    return RemotingPlugin.getDefault().getPreferenceStore().getBoolean("jrebel.remoting.timestampsOutput");
  }
  
}

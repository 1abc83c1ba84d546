/*
 * A Log that also prints each message of level INFO or above to a single message console in the
 * Eclipse Console view, after handing it to the shared appender through the parent's log. Loggers
 * are cached per name in a map of their own, and the console is found among those already
 * registered under CONSOLE_NAME, or created and added the first time it is needed, then kept;
 * open() shows that console.
 */
package org.zeroturnaround.jrebel.client.logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * A logger whose messages of level INFO and above are also printed to the agent console in the
 * Console view, so the user sees them; open() brings that console to the front.
 */
public class ConsoleLog extends Log {

  static final String CONSOLE_NAME = "Agent console";

  /**
   * Separate from Log's cache, so one name can have both a plain Log and a ConsoleLog, and
   * getInstance here always returns a ConsoleLog.
   */
  private static final Map<String, ConsoleLog> instances = new HashMap<String, ConsoleLog>();
  private static MessageConsole console;

  protected ConsoleLog(String name) {
    super(name);
  }

  public static ConsoleLog getInstance(Class<?> klass) {
    return getInstance(klass.getName());
  }

  public static synchronized ConsoleLog getInstance(String name) {
    ConsoleLog log = instances.get(name);
    if (log == null) {
      log = new ConsoleLog(name);
      instances.put(name, log);
    }
    return log;
  }

  public static void open() {
    ConsolePlugin.getDefault().getConsoleManager().showConsoleView(getConsole());
  }

  static synchronized MessageConsole getConsole() {
    // Looked up once and then kept; the loop takes the last registered MessageConsole with this
    // name, and a new one is added only when none is found, so two consoles of that name are not
    // created by this code.
    if (console == null) {
      IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
      for (IConsole existing : manager.getConsoles()) {
        if (CONSOLE_NAME.equals(existing.getName()) && existing instanceof MessageConsole) {
          console = (MessageConsole) existing;
        }
      }
      if (console == null) {
        console = new MessageConsole(CONSOLE_NAME, null);
        manager.addConsoles(new IConsole[] { console });
      }
    }
    return console;
  }

  @Override
  protected void log(Level level, String message, Object[] args) {
    super.log(level, message, args);
    // Level is declared from TRACE to ERROR, so this holds for INFO, WARN and ERROR; INFO is
    // printed bare and the others get a prefix, e.g. "WARN: text". The console copy does not
    // depend on whether the appender has that level enabled.
    if (level.compareTo(Level.INFO) >= 0) {
      StringBuilder text = new StringBuilder();
      format(text, message, args);
      // A new stream for each message, closed right after; only the formatted text goes to the
      // console, and a trailing Throwable is not printed there.
      MessageConsoleStream stream = getConsole().newMessageStream();
      stream.println((level == Level.INFO ? "" : level + ": ") + text);
      try {
        stream.close();
      } catch (IOException e) {
        // the message has already been written; nothing more to do
      }
    }
  }

}

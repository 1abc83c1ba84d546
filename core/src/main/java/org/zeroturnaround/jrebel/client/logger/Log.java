/*
 * Named loggers, cached by name, that fill "{}" placeholders and pass the level, the logger name,
 * the text and an optional Throwable to one process-wide Appender. The appender sits in a volatile
 * static, so setAppender applies to every existing logger, and its isEnabled check runs before any
 * formatting. Subclasses can override log to add further outputs after calling the parent.
 */
package org.zeroturnaround.jrebel.client.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Named logger with slf4j-style "{}" placeholders. A Throwable after the last consumed argument is
 * logged with its stack trace. Where the lines go is decided by the host through setAppender; until
 * then warnings and errors go to standard error.
 */
public class Log {

  /**
   * Declared from least to most severe; compareTo on this order is what "WARN and above" or "INFO
   * and above" means in the appenders.
   */
  public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR
  }

  public interface Appender {
    boolean isEnabled(Level level);

    void append(Level level, String logger, String message, Throwable t);
  }

  private static final Appender STDERR = new Appender() {
    public boolean isEnabled(Level level) {
      return level.compareTo(Level.WARN) >= 0;
    }

    public void append(Level level, String logger, String message, Throwable t) {
      System.err.println(level + " [" + logger + "] " + message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  };

  private static final Map<String, Log> instances = new HashMap<String, Log>();
  /**
   * log reads this once into a local, so a concurrent setAppender cannot change the appender
   * between the isEnabled check and append.
   */
  private static volatile Appender appender = STDERR;

  protected final String name;

  protected Log(String name) {
    this.name = name;
  }

  public static Log getInstance(Class<?> klass) {
    return getInstance(klass.getName());
  }

  public static synchronized Log getInstance(String name) {
    Log log = instances.get(name);
    if (log == null) {
      log = new Log(name);
      instances.put(name, log);
    }
    return log;
  }

  public static void setAppender(Appender newAppender) {
    // Null brings back the standard error default rather than turning logging off.
    appender = newAppender == null ? STDERR : newAppender;
  }

  public void trace(String message, Object... args) {
    log(Level.TRACE, message, args);
  }

  public void debug(String message, Object... args) {
    log(Level.DEBUG, message, args);
  }

  public void debug(Throwable t) {
    // String.valueOf gives the text "null" for a null message; unless the message itself holds
    // "{}", the exception is not used by formatting, so log passes it on as the Throwable with its
    // stack trace.
    log(Level.DEBUG, String.valueOf(t.getMessage()), new Object[] { t });
  }

  public void info(String message, Object... args) {
    log(Level.INFO, message, args);
  }

  public void warn(String message, Object... args) {
    log(Level.WARN, message, args);
  }

  public void warn(Throwable t) {
    log(Level.WARN, String.valueOf(t.getMessage()), new Object[] { t });
  }

  public void error(String message, Object... args) {
    log(Level.ERROR, message, args);
  }

  public void error(Throwable t) {
    log(Level.ERROR, String.valueOf(t.getMessage()), new Object[] { t });
  }

  protected void log(Level level, String message, Object[] args) {
    Appender current = appender;
    if (!current.isEnabled(level)) {
      return;
    }
    StringBuilder text = new StringBuilder();
    int used = format(text, message, args);
    Throwable t = null;
    // Only a last argument that formatting did not use counts: error("Failed {}", e) uses 1 of 1
    // arguments, so e is only printed as text, while error("Failed {}", name, e) uses 1 of 2 and
    // passes e as the Throwable.
    if (args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
      t = (Throwable) args[args.length - 1];
    }
    current.append(level, name, text.toString(), t);
  }

  /**
   * Replaces each "{}" with the next argument and returns how many arguments were used.
   */
  static int format(StringBuilder out, String message, Object[] args) {
    if (message == null) {
      out.append("null");
      return 0;
    }
    int used = 0;
    int from = 0;
    int at;
    // Stops when the arguments run out or no placeholder is left: "a {} b {}" with one argument X
    // gives "a X b {}" and returns 1. A null argument is appended as "null".
    while (args != null && used < args.length && (at = message.indexOf("{}", from)) >= 0) {
      out.append(message, from, at).append(args[used++]);
      from = at + 2;
    }
    // The rest of the message after the last replaced placeholder, including any "{}" that had no
    // argument.
    out.append(message.substring(from));
    return used;
  }

}

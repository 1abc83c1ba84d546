package com.talnolio.jrebel.remoting.log;

import java.util.logging.Level;

/**
 * The library's logger. The host may replace the shared instance (setInstance) with a subclass
 * that also shows the lines to the user; this base writes to java.util.logging.
 */
public class Logger {

  private static final java.util.logging.Logger JUL = java.util.logging.Logger.getLogger("com.talnolio.jrebel.remoting");

  private static volatile Logger instance = new BaseLogger();

  public static Logger getInstance() {
    return instance;
  }

  public static void setInstance(Logger logger) {
    instance = logger;
  }

  /** A line meant for the user, such as a step of a sync; logged as info. */
  public void echo(String msg) {
    info(msg);
  }

  public void info(String msg) {
    JUL.info(msg);
  }

  public void debug(String msg) {
    JUL.fine(msg);
  }

  public void warn(String msg) {
    JUL.warning(msg);
  }

  public void error(String msg) {
    JUL.severe(msg);
  }

  public void error(Throwable t) {
    JUL.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
  }
}

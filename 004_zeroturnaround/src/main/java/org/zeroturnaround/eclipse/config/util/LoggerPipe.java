/*
 * Implements the JRebel Logger interface by forwarding every call to one shared RebelLog. Each
 * error, warn, info, debug and trace overload packs its arguments into an Object array and hands
 * it to RebelLog. The echo, errorEcho, log and errorTrace variants re-enter these overloads rather
 * than calling RebelLog directly. No per-instance state exists, so every LoggerPipe writes to the
 * same log.
 */
package org.zeroturnaround.eclipse.config.util;

import java.io.File;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * {@link Logger} that directs all logged messages into {@link RebelLog}.
 */
public class LoggerPipe implements Logger {
  /**
   * One static log serves all instances, so loggers built with different prefixes still write
   * identical output.
   */
  private static final RebelLog log = RebelLog.getInstance(LoggerPipe.class);

  /**
   * The prefix is ignored and not stored, so prefix() and productPrefix() return loggers that
   * behave exactly like this one.
   */
  public LoggerPipe(String prefix) {
  }

  public LoggerPipe() {
  }

  /**
   * Always returns null, so callers get no log file from this logger.
   */
  public File getActiveLogFile() {
    return null;
  }

  public void error(String msg) {
    // The message goes out with a one-element argument array holding a new Object, while
    // info(String) and debug(String) pass the message alone.
    log.error(msg, new Object[] { new Object() });
  }

  public void error(String format, Object arg) {
    log.error(format, new Object[] { arg });
  }

  public void error(String format, Object arg1, Object arg2) {
    log.error(format, new Object[] { arg1, arg2 });
  }

  public void error(String format, Object... varArgs) {
    log.error(format, varArgs);
  }

  public void error(String msg, Throwable t) {
    log.error(msg, t);
  }

  public void warn(String msg) {
    log.warn(msg, new Object[] { new Object() });
  }

  public void warn(String format, Object arg) {
    log.warn(format, new Object[] { arg });
  }

  public void warn(String format, Object arg1, Object arg2) {
    log.warn(format, new Object[] { arg1, arg2 });
  }

  public void warn(String format, Object... varArgs) {
    log.warn(format, varArgs);
  }

  public void warn(String msg, Throwable t) {
    log.warn(msg, t);
  }

  public void info(String msg) {
    log.info(msg);
  }

  public void info(String format, Object arg) {
    log.info(format, new Object[] { arg });
  }

  public void info(String format, Object arg1, Object arg2) {
    log.info(format, new Object[] { arg1, arg2 });
  }

  public void info(String format, Object... arguments) {
    log.info(format, arguments);
  }

  public void info(String msg, Throwable t) {
    // The throwable travels as a format argument, not through RebelLog's Throwable overload as in
    // error and warn.
    log.info(msg, new Object[] { t });
  }

  @Override
  public void debug(String msg) {
    log.debug(msg);
  }

  public void debug(String format, Object arg) {
    log.debug(format, new Object[] { arg });
  }

  public void debug(String format, Object arg1, Object arg2) {
    log.debug(format, new Object[] { arg1, arg2 });
  }

  public void debug(String format, Object... arguments) {
    log.debug(format, arguments);
  }

  public void debug(String msg, Throwable t) {
    log.debug(msg, new Object[] { t });
  }

  /**
   * Trace has no level of its own here; every trace overload logs at debug.
   */
  public void trace(String msg) {
    log.debug(msg, new Object[] { new Object() });
  }

  public void trace(String format, Object arg) {
    log.debug(format, new Object[] { arg });
  }

  public void trace(String format, Object arg1, Object arg2) {
    log.debug(format, new Object[] { arg1, arg2 });
  }

  public void trace(String format, Object... arguments) {
    log.debug(format, arguments);
  }

  public void trace(String msg, Throwable t) {
    log.debug(msg, new Object[] { t });
  }

  /**
   * Every enabled check returns true, so callers never skip building a message.
   */
  public boolean isErrorEnabled() {
    return true;
  }

  public boolean isWarnEnabled() {
    return true;
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public boolean isDebugEnabled() {
    return true;
  }

  public boolean isTraceEnabled() {
    return true;
  }

  public void errorEcho(String s) {
    error(s);
  }

  public void errorEcho(String s, Object... objects) {
    // Because objects is already an Object array, the varargs overload receives it as is:
    // errorEcho("a {} {}", x, y) reaches log.error with [x, y].
    error(s, objects);
  }

  public void errorEcho(String s, Throwable throwable) {
    error(s, throwable);
  }

  public void warnEcho(String s) {
    warn(s);
  }

  public void warnEcho(String s, Object... objects) {
    warn(s, objects);
  }

  public void warnEcho(String s, Throwable throwable) {
    warn(s, throwable);
  }

  public void infoEcho(String s) {
    info(s);
  }

  public void infoEcho(String s, Object... objects) {
    info(s, objects);
  }

  public void infoEcho(String s, Throwable throwable) {
    info(s, throwable);
  }

  public StopWatch createStopWatch(String category) {
    // Always null, so callers that time work must handle a missing StopWatch.
    return null;
  }

  public Logger prefix(String prefix) {
    return new LoggerPipe(prefix);
  }

  public Logger productPrefix(String prefix) {
    return new LoggerPipe(prefix);
  }

  public void echo() {
    // Logs an empty string at info level.
    info("");
  }

  public void echo(String s) {
    info(s);
  }

  public void echoPrefix(String s) {
    info(s);
  }

  public void errorEcho(Throwable t) {
    error(t);
  }

  public void error(Throwable t) {
    log.error(t);
  }

  public void log(String s) {
    debug(s);
  }

  public void errorTrace(Throwable t) {
    // Logs at debug with an empty message, the throwable passed on through debug(String,
    // Throwable).
    debug("", t);
  }

  public boolean isEnabled() {
    return true;
  }
}

/*
 * Stand-in for the runtime agent's SDK (the agent jar is not in the tree and no registry serves it):
 * the logger that agent-side code writes to; the IDE implements it too (LoggerPipe).
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface Logger {

  File getActiveLogFile();
  void error(String msg);
  void error(String format, Object arg);
  void error(String format, Object arg1, Object arg2);
  void error(String format, Object... varArgs);
  void error(String msg, Throwable t);
  void warn(String msg);
  void warn(String format, Object arg);
  void warn(String format, Object arg1, Object arg2);
  void warn(String format, Object... varArgs);
  void warn(String msg, Throwable t);
  void info(String msg);
  void info(String format, Object arg);
  void info(String format, Object arg1, Object arg2);
  void info(String format, Object... arguments);
  void info(String msg, Throwable t);
  void debug(String msg);
  void debug(String format, Object arg);
  void debug(String format, Object arg1, Object arg2);
  void debug(String format, Object... arguments);
  void debug(String msg, Throwable t);
  void trace(String msg);
  void trace(String format, Object arg);
  void trace(String format, Object arg1, Object arg2);
  void trace(String format, Object... arguments);
  void trace(String msg, Throwable t);
  boolean isErrorEnabled();
  boolean isWarnEnabled();
  boolean isInfoEnabled();
  boolean isDebugEnabled();
  boolean isTraceEnabled();
  void errorEcho(String s);
  void errorEcho(String s, Object... objects);
  void errorEcho(String s, Throwable throwable);
  void warnEcho(String s);
  void warnEcho(String s, Object... objects);
  void warnEcho(String s, Throwable throwable);
  void infoEcho(String s);
  void infoEcho(String s, Object... objects);
  void infoEcho(String s, Throwable throwable);
  StopWatch createStopWatch(String category);
  Logger prefix(String prefix);
  Logger productPrefix(String prefix);
  void echo();
  void echo(String s);
  void echoPrefix(String s);
  void errorEcho(Throwable t);
  void error(Throwable t);
  void log(String s);
  void errorTrace(Throwable t);
  boolean isEnabled();
}

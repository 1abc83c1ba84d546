/*
 * Stand-in for the runtime agent (not in the tree, no registry serves it): its logger. Lines go to
 * the log file (rebel.log.file) when rebel.log is on (true = debug, trace); echoes, errors and
 * warnings also go to standard error unless rebel.log.stdout is false.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

public class AgentLogger implements Logger {

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private final String name;
  private final String level = AgentSettings.get("rebel.log", "false");
  private final boolean console = !"false".equals(AgentSettings.get("rebel.log.stdout", "true"));

  public AgentLogger(String name) {
    this.name = name;
  }

  /**
   * Replaces each "{}" in format with the next argument.
   */
  static String format(String format, Object... args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = format.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(format, from, at).append(arg);
      from = at + 2;
    }
    return sb.append(format.substring(from)).toString();
  }

  private void write(String severity, boolean echo, String message, Throwable t) {
    String line = LocalDateTime.now().format(TIME) + " " + severity + " [" + name + "] " + message;
    if (t != null) {
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      line += System.lineSeparator() + trace;
    }
    if (echo && console) {
      System.err.println(line);
    }
    File file = getActiveLogFile();
    if (file != null && (echo || !"TRACE".equals(severity) || isTraceEnabled())) {
      synchronized (AgentLogger.class) {
        try (FileWriter out = new FileWriter(file, true)) {
          out.write(line + System.lineSeparator());
        } catch (IOException e) {
          // the console line, if any, is all there is
        }
      }
    }
  }

  public File getActiveLogFile() {
    return isDebugEnabled() ? new File(AgentSettings.get("rebel.log.file", new File(AgentSettings.getHomeDir(), "jrebel.log").getPath())) : null;
  }

  public void error(String msg) { write("ERROR", true, msg, null); }
  public void error(String format, Object arg) { write("ERROR", true, format(format, arg), null); }
  public void error(String format, Object arg1, Object arg2) { write("ERROR", true, format(format, arg1, arg2), null); }
  public void error(String format, Object... varArgs) { write("ERROR", true, format(format, varArgs), null); }
  public void error(String msg, Throwable t) { write("ERROR", true, msg, t); }
  public void error(Throwable t) { write("ERROR", true, "", t); }
  public void warn(String msg) { write("WARN", true, msg, null); }
  public void warn(String format, Object arg) { write("WARN", true, format(format, arg), null); }
  public void warn(String format, Object arg1, Object arg2) { write("WARN", true, format(format, arg1, arg2), null); }
  public void warn(String format, Object... varArgs) { write("WARN", true, format(format, varArgs), null); }
  public void warn(String msg, Throwable t) { write("WARN", true, msg, t); }
  public void info(String msg) { write("INFO", false, msg, null); }
  public void info(String format, Object arg) { write("INFO", false, format(format, arg), null); }
  public void info(String format, Object arg1, Object arg2) { write("INFO", false, format(format, arg1, arg2), null); }
  public void info(String format, Object... arguments) { write("INFO", false, format(format, arguments), null); }
  public void info(String msg, Throwable t) { write("INFO", false, msg, t); }
  public void debug(String msg) { write("DEBUG", false, msg, null); }
  public void debug(String format, Object arg) { write("DEBUG", false, format(format, arg), null); }
  public void debug(String format, Object arg1, Object arg2) { write("DEBUG", false, format(format, arg1, arg2), null); }
  public void debug(String format, Object... arguments) { write("DEBUG", false, format(format, arguments), null); }
  public void debug(String msg, Throwable t) { write("DEBUG", false, msg, t); }
  public void trace(String msg) { write("TRACE", false, msg, null); }
  public void trace(String format, Object arg) { write("TRACE", false, format(format, arg), null); }
  public void trace(String format, Object arg1, Object arg2) { write("TRACE", false, format(format, arg1, arg2), null); }
  public void trace(String format, Object... arguments) { write("TRACE", false, format(format, arguments), null); }
  public void trace(String msg, Throwable t) { write("TRACE", false, msg, t); }
  public void errorTrace(Throwable t) { write("TRACE", false, "", t); }
  public void log(String s) { write("DEBUG", false, s, null); }
  public void errorEcho(String s) { error(s); }
  public void errorEcho(String s, Object... objects) { error(s, objects); }
  public void errorEcho(String s, Throwable throwable) { error(s, throwable); }
  public void errorEcho(Throwable t) { error(t); }
  public void warnEcho(String s) { warn(s); }
  public void warnEcho(String s, Object... objects) { warn(s, objects); }
  public void warnEcho(String s, Throwable throwable) { warn(s, throwable); }
  public void infoEcho(String s) { write("INFO", true, s, null); }
  public void infoEcho(String s, Object... objects) { write("INFO", true, format(s, objects), null); }
  public void infoEcho(String s, Throwable throwable) { write("INFO", true, s, throwable); }
  public void echo() { echo(""); }
  public void echo(String s) { write("ECHO", true, s, null); }
  public void echoPrefix(String s) { echo(s); }

  public boolean isErrorEnabled() { return true; }
  public boolean isWarnEnabled() { return true; }
  public boolean isInfoEnabled() { return isDebugEnabled(); }
  public boolean isDebugEnabled() { return !"false".equals(level); }
  public boolean isTraceEnabled() { return "trace".equals(level); }
  public boolean isEnabled() { return isDebugEnabled(); }

  /**
   * No performance timing in the stand-in.
   */
  public StopWatch createStopWatch(String category) {
    return null;
  }

  public Logger prefix(String prefix) {
    return new AgentLogger(name + " " + prefix);
  }

  public Logger productPrefix(String prefix) {
    return prefix(prefix);
  }

}

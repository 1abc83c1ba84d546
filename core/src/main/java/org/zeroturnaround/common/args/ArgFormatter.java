package org.zeroturnaround.common.args;

import java.util.List;

/**
 * How arguments are written where several share one line.
 */
public enum ArgFormatter {

  /**
   * An argument with blanks or quotes goes in double quotes, as the Eclipse launcher, the Windows
   * command line and shells read them.
   */
  QUOTED {
    @Override
    public String format(String arg) {
      if (!arg.isEmpty() && arg.chars().noneMatch(c -> Character.isWhitespace(c) || c == '"')) {
        return arg;
      }
      return '"' + arg.replace("\"", "\\\"") + '"';
    }
  },

  /**
   * As it is: for places that take one argument each, and for variables that Unix start scripts
   * split at blanks without reading quotes.
   */
  PLAIN {
    @Override
    public String format(String arg) {
      return arg;
    }
  };

  public abstract String format(String arg);

  public String join(List<String> args) {
    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      sb.append(sb.length() == 0 ? "" : " ").append(format(arg));
    }
    return sb.toString();
  }

}

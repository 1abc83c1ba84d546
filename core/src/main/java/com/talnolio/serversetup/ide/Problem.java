package com.talnolio.serversetup.ide;

/**
 * Something that went wrong or deserves a word while changing a server's files.
 */
public class Problem {

  public enum Level {
    INFO, WARNING, ERROR
  }

  public final Level level;
  public final String message;

  public Problem(Level level, String message) {
    this.level = level;
    this.message = message;
  }

  @Override
  public String toString() {
    return level + ": " + message;
  }

}

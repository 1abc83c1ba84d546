package com.talnolio.jdi.util.log;

/**
 * Makes the loggers of the debugger integration; Configuration.getLoggerFactory says which.
 */
public interface LoggerFactory {

  /** Loggers that drop every line. */
  LoggerFactory NONE = name -> (message, t) -> {
  };

  Logger getLogger(String name);

  interface Logger {
    /** t may be null. */
    void log(String message, Throwable t);
  }

}

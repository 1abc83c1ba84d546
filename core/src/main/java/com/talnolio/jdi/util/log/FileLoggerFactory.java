/*
 * Hands out loggers by name that all append to the same file. Every line goes through one
 * synchronized write method, so lines from different loggers and threads do not interleave. The
 * file is opened and closed for each line.
 */
package com.talnolio.jdi.util.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loggers that append their lines, with time and logger name, to one file.
 */
public class FileLoggerFactory implements LoggerFactory {

  private final File file;

  public FileLoggerFactory(File file) {
    this.file = file;
  }

  public Logger getLogger(final String name) {
    // The name is captured here and written in brackets on every line.
    return (message, t) -> write(name, message, t);
  }

  private synchronized void write(String name, String message, Throwable t) {
    // Creates the parent folders on every write. getAbsoluteFile() makes a bare file name still
    // have a parent.
    file.getAbsoluteFile().getParentFile().mkdirs();
    // The true argument appends to the file instead of truncating it.
    try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
      out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + name + "] " + message);
      if (t != null) {
        t.printStackTrace(out);
      }
    } catch (IOException e) {
      // A failed write costs only that line: it is reported on stderr and the caller goes on.
      System.err.println("Cannot write " + file + ": " + e);
    }
  }

}

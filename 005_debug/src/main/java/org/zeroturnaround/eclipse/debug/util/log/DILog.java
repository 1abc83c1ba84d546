package org.zeroturnaround.eclipse.debug.util.log;

import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.util.VMConnectionController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Session log of the debugger integration: each target it takes on is written to a file and told to
 * a Logger.
 */
public class DILog implements VMConnectionController {

  public interface Logger {
    void dilogInfo(String msg);

    void dilogError(String msg, Throwable thr);
  }

  private final Logger logger;
  private final File file;
  private final boolean append;

  /**
   * @param append false starts the file anew with each target this log is told of
   */
  public DILog(Logger logger, File file, boolean append) {
    this.logger = logger;
    this.file = file;
    this.append = append;
  }

  @Override
  public synchronized void connected(VirtualMachine vm) {
    String line = new Date() + " connected to " + vm.name() + " " + vm.version();
    logger.dilogInfo(line);
    file.getParentFile().mkdirs();
    try (PrintWriter out = new PrintWriter(new FileWriter(file, append))) {
      out.println(line);
    } catch (IOException e) {
      logger.dilogError("Cannot write " + file, e);
    }
  }

}

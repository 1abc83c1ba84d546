/*
 * Runs the agent jar's command line with the Java the IDE itself runs on, and returns what it
 * prints; getStats is the one caller of the private runner.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.eclipse.launch.JVMHelper;

/**
 * Runs the agent jar's command line with the IDE's Java.
 */
public class CoreCLICalls {

  private static final long TIMEOUT_SECONDS = 60;

  /**
   * The statistics the agent prints from what it recorded in the IDE user's ~/.jrebel.
   */
  public static String getStats(JRebel jrebel) throws IOException {
    return run(jrebel, "-stats");
  }

  private static String run(JRebel jrebel, String option) throws IOException {
    String java = JVMHelper.getPathToJava(new File(System.getProperty("java.home")));
    // user.home is set to the parent of the agent's user folder, so the agent reads the same
    // folder the IDE uses; stderr is merged into stdout so one stream holds all output.
    Process process = new ProcessBuilder(java, "-Duser.home=" + JRebel.getUserHomeDir().getParent(), "-jar", jrebel.getJarPath(), option)
        .redirectErrorStream(true).start();
    // Reading to the end of the stream before waiting drains the pipe, so the process cannot stall
    // on a full output buffer.
    String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
    try {
      if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroy();
        throw new IOException("The agent's command line did not finish: " + option);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    if (process.exitValue() != 0) {
      throw new IOException("The agent's command line failed (" + process.exitValue() + "): " + output);
    }
    return output;
  }

}

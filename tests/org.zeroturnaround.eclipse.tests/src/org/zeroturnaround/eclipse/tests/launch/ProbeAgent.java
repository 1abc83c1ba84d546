package org.zeroturnaround.eclipse.tests.launch;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs in the launched JVM, as an agent and as the main class: main writes whether premain ran and
 * the JVM's input arguments into the file named by its argument.
 */
public class ProbeAgent {

  public static void premain(String args, Instrumentation inst) {
    System.setProperty("probe.premain", "ran");
  }

  public static void main(String[] args) throws Exception {
    List<String> lines = new ArrayList<String>();
    lines.add("premain " + System.getProperty("probe.premain"));
    lines.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    Files.write(Paths.get(args[0]), lines);
  }

}

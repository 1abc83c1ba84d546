/*
 * Stand-in server process of the WTP stand-in: the main class of every server launch. It prints what
 * it was started with (program arguments, JVM arguments, JAVA_OPTIONS) and then runs, like a server
 * waiting for requests, until it is terminated or its standard input closes. JDK classes only: it
 * runs in the launched JVM, outside OSGi.
 */
package org.eclipse.wst.server.core.internal;

import java.lang.management.ManagementFactory;

public class StandInServerMain {

  public static void main(String[] args) throws Exception {
    System.out.println("Server started with arguments: " + String.join(" ", args));
    System.out.println("JVM arguments: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
    String javaOptions = System.getenv("JAVA_OPTIONS");
    if (javaOptions != null) {
      System.out.println("JAVA_OPTIONS: " + javaOptions);
    }
    System.out.flush();
    while (System.in.read() != -1) {
      // keep running
    }
  }
}

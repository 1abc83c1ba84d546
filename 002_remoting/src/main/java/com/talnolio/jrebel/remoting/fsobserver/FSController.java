package com.talnolio.jrebel.remoting.fsobserver;

/** Base of the IDE's handler of file-system events for one project. */
public class FSController {

  /** rebel.xml and rebel-remote.xml: a change to them changes what is synchronised. */
  public static boolean isConfigurationFile(String fileName) {
    return "rebel.xml".equals(fileName) || "rebel-remote.xml".equals(fileName);
  }
}

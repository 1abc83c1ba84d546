package org.zeroturnaround.eclipse.jrebel;

/**
 * Texts of the remote-URL check in the projects list.
 */
public class Messages {

  public static String remoting_localhost_warning_title = "Remote server on this machine";
  public static String remoting_localhost_warning_part1 = "The address ";
  public static String remoting_localhost_warning_part2 =
      " points to this machine. A remote server usually runs on another host. Use this address anyway?";

}

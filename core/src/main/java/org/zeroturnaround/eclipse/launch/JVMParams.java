package org.zeroturnaround.eclipse.launch;

import org.zeroturnaround.util.xml.changes.ParameterDto;

/**
 * JVM parameters the launch helpers write into server configurations.
 */
public class JVMParams {

  /**
   * Any boot class path prepend, -Xbootclasspath/p:...
   */
  public static final ParameterDto BOOTCLASSPATH_SEARCH_DTO = new ParameterDto("-Xbootclasspath/p", null, ":");

  /**
   * Turns off the class sharing of IBM VMs, whose shared classes could not be reloaded.
   */
  public static final ParameterDto SHARE_CLASSES_PARAMETER = new ParameterDto("-Xshareclasses", "none", ":");

  /**
   * The agent writes its debug log.
   */
  public static final ParameterDto REBEL_LOGGING_PARAMETER = new ParameterDto("-Drebel.log", "true", "=");

}

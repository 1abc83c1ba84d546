/*
 * Stand-in for one of the runtime agent's plug-ins (the agent is not in the tree and no registry
 * serves it): what the IDE's Plugins tab lists for it. Built into plugins/start_recorder_plugin.jar of the agent jar.
 */
package org.zeroturnaround.javarebel.plugins;

import org.zeroturnaround.javarebel.Plugin;

public class StartRecorderPlugin implements Plugin {

  public String getId() { return "start_recorder_plugin"; }
  public String getName() { return "Start recorder"; }
  public String getDescription() { return "Records each JVM start with the agent for the statistics on the Overview tab."; }
  public String getAuthor() { return null; }
  public String getWebsite() { return null; }
  public String getSupportedVersions() { return null; }
  public String getTestedVersions() { return null; }

}

/*
 * Stand-in for one of the runtime agent's plug-ins (the agent is not in the tree and no registry
 * serves it): what the IDE's Plugins tab lists for it. Built into plugins/spring_plugin.jar of the agent jar.
 */
package org.zeroturnaround.javarebel.plugins;

import org.zeroturnaround.javarebel.Plugin;

public class SpringPlugin implements Plugin {

  public String getId() { return "spring_plugin"; }
  public String getName() { return "Spring Framework"; }
  public String getDescription() { return "Gives Spring bean factories the members the agent uses to reload bean definitions (agent-side part 003)."; }
  public String getAuthor() { return null; }
  public String getWebsite() { return null; }
  public String getSupportedVersions() { return "5.x"; }
  public String getTestedVersions() { return "5.3.39"; }

}

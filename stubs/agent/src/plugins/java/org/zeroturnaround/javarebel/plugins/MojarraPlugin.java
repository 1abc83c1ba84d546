/*
 * Stand-in for one of the runtime agent's plug-ins (the agent is not in the tree and no registry
 * serves it): what the IDE's Plugins tab lists for it. Built into plugins/mojarra_plugin.jar of the agent jar.
 */
package org.zeroturnaround.javarebel.plugins;

import org.zeroturnaround.javarebel.Plugin;

public class MojarraPlugin implements Plugin {

  public String getId() { return "mojarra_plugin"; }
  public String getName() { return "Mojarra (JSF)"; }
  public String getDescription() { return "Picks up changes to WEB-INF/faces-config.xml between the phases of a request: the phase listeners it declares are registered anew (agent-side part 019)."; }
  public String getAuthor() { return null; }
  public String getWebsite() { return null; }
  public String getSupportedVersions() { return "2.2.x"; }
  public String getTestedVersions() { return "2.2.20"; }

}

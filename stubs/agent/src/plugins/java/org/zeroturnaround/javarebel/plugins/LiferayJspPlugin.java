/*
 * Stand-in for one of the runtime agent's plug-ins (the agent is not in the tree and no registry
 * serves it): what the IDE's Plugins tab lists for it. Built into plugins/liferay_jsp_plugin.jar of the agent jar.
 */
package org.zeroturnaround.javarebel.plugins;

import org.zeroturnaround.javarebel.Plugin;

public class LiferayJspPlugin implements Plugin {

  public String getId() { return "liferay_jsp_plugin"; }
  public String getName() { return "Liferay JSP compiler"; }
  public String getDescription() { return "Lets the Liferay JSP compiler use classes that are served from file: URLs as if they came from a bundle (agent-side part 017)."; }
  public String getAuthor() { return null; }
  public String getWebsite() { return null; }
  public String getSupportedVersions() { return null; }
  public String getTestedVersions() { return null; }

}

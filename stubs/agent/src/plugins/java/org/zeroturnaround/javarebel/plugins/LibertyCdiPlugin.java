/*
 * Stand-in for one of the runtime agent's plug-ins (the agent is not in the tree and no registry
 * serves it): what the IDE's Plugins tab lists for it. Built into plugins/liberty_cdi_plugin.jar of the agent jar.
 */
package org.zeroturnaround.javarebel.plugins;

import org.zeroturnaround.javarebel.Plugin;

public class LibertyCdiPlugin implements Plugin {

  public String getId() { return "liberty_cdi_plugin"; }
  public String getName() { return "WebSphere Liberty CDI"; }
  public String getDescription() { return "Lets Weld bean archives on WebSphere Liberty be rescanned when classes or beans.xml change (agent-side part 020)."; }
  public String getAuthor() { return null; }
  public String getWebsite() { return null; }
  public String getSupportedVersions() { return null; }
  public String getTestedVersions() { return null; }

}

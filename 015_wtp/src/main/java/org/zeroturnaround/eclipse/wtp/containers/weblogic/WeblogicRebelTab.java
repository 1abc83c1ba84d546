/*
 * Weblogic launch tab whose JRebel settings go through one helper that edits the JAVA_OPTIONS
 * environment variable, with the Windows flag fixed when the tab is created.
 */
package org.zeroturnaround.eclipse.wtp.containers.weblogic;

import org.zeroturnaround.eclipse.launch.EnvVarLaunchHelper;
import org.zeroturnaround.eclipse.launch.LaunchHelper;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;
import org.zeroturnaround.eclipse.ui.tabs.AbstractRebelTab;

public class WeblogicRebelTab extends AbstractRebelTab {

  private LaunchHelper launchHelper = new EnvVarLaunchHelper("JAVA_OPTIONS", EnvironmentUtil.isWindows());

  @Override
  protected LaunchHelper getLaunchHelper() {
    return launchHelper;
  }

}

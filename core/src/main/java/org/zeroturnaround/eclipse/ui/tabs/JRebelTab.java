package org.zeroturnaround.eclipse.ui.tabs;

import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.launch.VmArgsLaunchHelper;

/**
 * The agent tab of Java application launch configurations: the agent goes into the VM arguments.
 */
public class JRebelTab extends AbstractRebelTab {

  private final ILaunchHelper launchHelper = new VmArgsLaunchHelper();

  @Override
  protected ILaunchHelper getLaunchHelper() {
    return launchHelper;
  }

}

/*
 * Binds the base editor section to one VmArgsLaunchHelper instance, created with the section and
 * returned on every call.
 */
package org.zeroturnaround.eclipse.wtp;

import org.zeroturnaround.eclipse.launch.LaunchHelper;
import org.zeroturnaround.eclipse.launch.VmArgsLaunchHelper;

public class JRebelServerEditorSection extends AbstractRebelServerEditorSection {

  private LaunchHelper launchHelper = new VmArgsLaunchHelper();
  
  protected LaunchHelper getLaunchHelper() {
    return launchHelper;
  }

}

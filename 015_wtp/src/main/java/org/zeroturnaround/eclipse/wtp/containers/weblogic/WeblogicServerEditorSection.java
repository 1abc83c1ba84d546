package org.zeroturnaround.eclipse.wtp.containers.weblogic;

import org.zeroturnaround.eclipse.launch.EnvVarLaunchHelper;
import org.zeroturnaround.eclipse.launch.LaunchHelper;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;
import org.zeroturnaround.eclipse.wtp.AbstractRebelServerEditorSection;

/**
 * Weblogic specific version of the editor section.
 * 
 */
public class WeblogicServerEditorSection extends AbstractRebelServerEditorSection {

  /** we have to modify the JAVA_OPTIONS env variable, thus use an env variable launch helper */
  private LaunchHelper launchHelper = new EnvVarLaunchHelper("JAVA_OPTIONS", EnvironmentUtil.isWindows());

  @Override
  protected LaunchHelper getLaunchHelper() {
    // The same helper serves every call, and its Windows check was made once, when this section
    // was constructed.
    return launchHelper;
  }

}

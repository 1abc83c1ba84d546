/*
 * Gives the JRebel server editor section a Liberty launch helper bound to the edited server, built
 * anew on each request.
 */
package org.zeroturnaround.eclipse.wtp.containers.wasliberty;

import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.wtp.AbstractRebelServerEditorSection;

/**
 * Server editor section for IBM WebSphere Liberty Profile.
 */
public class WASLibertyServerEditorSection extends AbstractRebelServerEditorSection {

  @Override
  protected ILaunchHelper getLaunchHelper() {
    return new WASLibertyLaunchHelper(getServer());
  }

}

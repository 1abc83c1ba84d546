/*
 * WebSphere server editor section that builds a WebsphereLaunchHelper for the edited server when
 * the section is created, then hands that helper to the base class.
 */
package org.zeroturnaround.eclipse.wtp.containers.websphere;

import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.wtp.AbstractRebelServerEditorSection;

public class WebsphereServerEditorSection extends
    AbstractRebelServerEditorSection {
  private ILaunchHelper launchHelper;

  @Override
  public void createSection(Composite parent) {
    launchHelper = new WebsphereLaunchHelper(getServer());
    super.createSection(parent);
  }

  @Override
  protected ILaunchHelper getLaunchHelper() {
    // Returns null until createSection has run, since only that method assigns the field.
    return launchHelper;
  }
}

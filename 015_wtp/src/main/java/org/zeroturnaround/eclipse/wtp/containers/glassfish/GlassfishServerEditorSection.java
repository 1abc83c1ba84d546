/*
 * Editor section whose enable switches write agent and logging options straight into the server's
 * domain XML file, which is located from the launch configuration. It builds its own launch helper
 * when the section is created and hands it to the base class through getLaunchHelper.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.wtp.AbstractRebelServerEditorSection;
import org.zeroturnaround.eclipse.wtp.config.servers.RebelServerAdaptor;

public class GlassfishServerEditorSection extends AbstractRebelServerEditorSection {
  
  private ILaunchHelper launchHelper;

  @Override
  protected ILaunchHelper getLaunchHelper() {
    return this.launchHelper;
  }

  public void createSection(Composite parent) {
    try {
      // Created before the base section is built; a failure aborts creation with an unchecked
      // exception and leaves no helper.
      this.launchHelper = new GlassfishLaunchHelper(this.getLaunchConfiguration());
    }
    catch (CoreException e) {
      throw new RuntimeException(e);
    }
    super.createSection(parent);
  }

  protected void enableRebel(boolean enable) throws CoreException {
    debug(" -- enabling/disabling jrebel for glassfish. now enabled = " + enable);
    new GlassFishXmlArgStore(getDomainXmlFile()).apply(GlassfishUtil.enableOrDisableJRebel(getLaunchConfiguration(), enable));
    RebelServerAdaptor adaptor = RebelServerAdaptor.create(getServer());
    // Without an adaptor, only the publishing update is skipped; the file change and the event
    // still happen.
    if (adaptor != null)
      adaptor.updateAutomaticPublishingSetting(enable);
    RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(this, getOriginalServer(), enable);
  }

  protected void enableLogging(boolean enable) throws CoreException {
    debug(" -- enabling/disabling logging for glassfish. now enabled = " + enable);
    GlassFishXmlArgStore store = new GlassFishXmlArgStore(getDomainXmlFile());
    // The change is computed from the same store it is applied to, so it reflects the options
    // currently in the file.
    store.apply(GlassfishUtil.enableOrDisableLogging(store, enable));
  }
  
  private File getDomainXmlFile() throws CoreException {
    return GlassfishUtil.getDomainXmlFile(getLaunchConfiguration());
  }
}

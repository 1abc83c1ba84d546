/*
 * Server adaptor that reports and toggles agent enablement for a server whose JVM options live in
 * a domain XML file. The constructor builds a launch helper from the server's launch
 * configuration. setJRebelEnabled(boolean) then updates the helper, rewrites the domain file,
 * adjusts automatic publishing and notifies listeners, in that order.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.launch.RebelLaunchConfigurationAdaptor;
import org.zeroturnaround.eclipse.wtp.config.servers.RebelServerAdaptor;

public class GlassFishRebelServerAdaptor extends RebelServerAdaptor {
  
  /**
   * Per instance, so each adaptor uses a helper for its own server.
   */
  private GlassfishLaunchHelper launchHelper;

  public GlassFishRebelServerAdaptor(IServer server) {
    super(server);
    try {
      // Raised only while the helper is being constructed; the finally block lowers it again even
      // when the launch configuration cannot be obtained.
      RebelLaunchConfigurationAdaptor.glassFishIsBeingInitialized = true;
      launchHelper = new GlassfishLaunchHelper(server.getLaunchConfiguration(true, null));
    }
    catch (CoreException e) {
      // On failure launchHelper stays null.
      RebelLog.log(e);
    }
    finally {
      RebelLaunchConfigurationAdaptor.glassFishIsBeingInitialized = false;
    }
  }
  
  @Override
  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // intentionally does nothing
  }
  
  @Override
  public boolean isJRebelEnabled() {
    try {
      return launchHelper.isJRebelEnabled(null);
    }
    catch (CoreException e) {
      RebelLog.log(e);
      // A failure to read the state is logged and reported as disabled.
      return false;
    }
  }
  
  @Override
  public void setJRebelEnabled(boolean enabled) {
    try {
      // The helper is given no working copy; the lasting change comes from the domain file written
      // below. A CoreException at any step is logged and skips the remaining steps, including the
      // event.
      launchHelper.setJRebelEnabled(null, enabled);
      ILaunchConfiguration config = server.getLaunchConfiguration(true, null);
      File domainXmlFile = GlassfishUtil.getDomainXmlFile(config);
      new GlassFishXmlArgStore(domainXmlFile).apply(GlassfishUtil.enableOrDisableJRebel(config, enabled));
      updateAutomaticPublishingSetting(enabled);
      RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(this, getOriginalServer(), enabled);
    }
    catch (CoreException e) {
      RebelLog.log(e);
    }
  }
}

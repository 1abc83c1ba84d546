/*
 * Default server adaptor: the JRebel flag lives in the server's own launch configuration and is
 * read and written through an ILaunchHelper, which is VM arguments unless the caller supplies
 * another helper. The boolean setter does the full sequence of editing a working copy, saving it,
 * and then updating automatic publishing. The working-copy overload only edits what it is given.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.launch.VmArgsLaunchHelper;

public class StandardRebelServerAdaptor extends RebelServerAdaptor {

  protected final ILaunchHelper launchHelper;

  public StandardRebelServerAdaptor(IServer server) {
    super(server);
    this.launchHelper = new VmArgsLaunchHelper();
  }

  public StandardRebelServerAdaptor(IServer server, ILaunchHelper launchHelper) {
    super(server);
    this.launchHelper = launchHelper;
  }

  @Override
  public boolean isJRebelEnabled() {
    try {
      // Passing true asks WTP to create the launch configuration if the server has none yet; any
      // CoreException is logged and reported as disabled.
      ILaunchConfiguration config = server.getLaunchConfiguration(true, new NullProgressMonitor());
      return launchHelper.isJRebelEnabled(config);
    } catch (CoreException e) {
      RebelLog.log(e);
      return false;
    }
  }

  @Override
  public void setJRebelEnabled(boolean enabled) {
    try {
      ILaunchConfiguration config = server.getLaunchConfiguration(true, new NullProgressMonitor());
      ILaunchConfigurationWorkingCopy workingCopy = config.getWorkingCopy();
      launchHelper.setJRebelEnabled(workingCopy, enabled);
      // The configuration is saved before auto-publishing is changed; if anything earlier throws,
      // the error is logged and the later steps are skipped.
      workingCopy.doSave();
      updateAutomaticPublishingSetting(enabled);
    } catch (CoreException e) {
      RebelLog.log(e);
    }
  }

  @Override
  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, 
      boolean enable) throws CoreException {
    // Does not save the working copy and does not touch auto-publishing; the caller owns the copy
    // and saving it.
    launchHelper.setJRebelEnabled(workingCopy, enable);
  }

}

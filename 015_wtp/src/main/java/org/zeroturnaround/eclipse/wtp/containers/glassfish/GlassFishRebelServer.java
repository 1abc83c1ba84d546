/*
 * Supplies the GlassFish parts that RebelServer needs. Arguments are kept in the server's
 * domain.xml, which GlassfishUtil locates. The JVM is resolved from a launch configuration:
 * contextLaunchConfig if a caller set it, otherwise the server's own, otherwise the workspace
 * default VM.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.eclipse.wtp.launching.RebelServer;

public class GlassFishRebelServer extends RebelServer {
  
  // Launch config to take the JVM from; when null the server's own launch config is used
  public ILaunchConfiguration contextLaunchConfig = null;

  @Override
  public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
    // The domain.xml path is built from the server's attributes in the fixed fallback order of
    // GlassfishUtil.getDomainXmlFile.
    return new GlassFishXmlArgStore(GlassfishUtil.getDomainXmlFile(server));
  }

  @Override
  public JavaVM getJVM(IServer server) throws CoreException {
    // Passing false asks WTP not to create a launch configuration, so this can be null for a
    // server that was never launched.
    ILaunchConfiguration config = this.contextLaunchConfig != null ? this.contextLaunchConfig : server.getLaunchConfiguration(false, null);
    // With no configuration at all, the workspace default VM is used instead.
    IVMInstall vmInstall = config != null ? JavaRuntime.computeVMInstall(config) : JavaRuntime.getDefaultVMInstall();
    return JVMHelper.getJavaVM(vmInstall);
  }

}

/*
 * RebelServerLaunchConfigProvider builds this wrapper for launch-config-based server adaptors
 * whose configuration has VM arguments. It holds no state of its own beyond the wrapped
 * configuration. Each enable flag, arg store, JVM lookup and update call passes straight through.
 * Only the two module-based questions are answered by resolving the server from the
 * configuration's server-id attribute.
 */
package org.zeroturnaround.eclipse.wtp.launching.launchconfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;

/**
 * Delegates to the underlying launch config, but decides
 * "isAskToLaunchWithJRebelAllowed" and isJRebelApplicable from the modules
 * of the server and not from the launch configuration.
 */
public class ServerRebelLaunchConfigDecorator implements IRebelLaunchConfig {

	/**
	 * Every setter writes here; the decorator never touches a server working copy or the automatic
	 * publishing setting.
	 */
	private final IRebelLaunchConfig underlying;

	public ServerRebelLaunchConfigDecorator(IRebelLaunchConfig underlying) {
		this.underlying = underlying;
	}

	public boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration config) {
		// The wrapped configuration is never consulted, so the result changes only when the
		// server's modules change.
		return ServerHelper.hasJRebelModules(ServerLaunchables.getServer(config));
	}

	public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
		return underlying.getArgStore(config, workingCopy);
	}

	public boolean isJRebelEnabled(ILaunchConfiguration launchable) {
		return underlying.isJRebelEnabled(launchable);
	}

	public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
		underlying.setJRebelEnabled(workingCopy, enable);
	}

	public boolean isXRebelEnabled(ILaunchConfiguration launchable) {
		return underlying.isXRebelEnabled(launchable);
	}

	public void setXRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
		underlying.setXRebelEnabled(workingCopy, enable);
	}

	public void setJRebelEnabledForWorkingCopyOnly(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
		// Forwarded rather than ignored, unlike ServerBasedRebelLaunchConfig, so the stop-launch
		// handling in shouldDisableJRebel does change decorated working copies.
		underlying.setJRebelEnabledForWorkingCopyOnly(workingCopy, enable);
	}

	public JavaVM getJVM(ILaunchConfiguration launchable) throws CoreException {
		return underlying.getJVM(launchable);
	}

	public void updateIfNecessary(ILaunchConfiguration config) throws CoreException {
		// Only the wrapped configuration's own update runs; nothing is pushed into the server as
		// ServerBasedRebelLaunchConfig does.
		underlying.updateIfNecessary(config);
	}

	public boolean isJRebelApplicable(ILaunchConfiguration config) {
		// Mirrors isAskToLaunchWithJRebelAllowed but asks for Java modules, again with no
		// deploy-project check.
		return ServerHelper.hasJavaModules(ServerLaunchables.getServer(config));
	}

}

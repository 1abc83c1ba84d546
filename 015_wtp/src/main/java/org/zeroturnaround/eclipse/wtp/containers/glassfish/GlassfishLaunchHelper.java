/*
 * Reads the JRebel and debug-logging flags for a GlassFish launch once, from the server's domain
 * XML, when constructed. The setters and getters then only change and return these two cached
 * fields and never use the configuration or working copy they are given. If building the store
 * throws CoreException, the error is logged and any flag not yet set stays false.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

public class GlassfishLaunchHelper implements ILaunchHelper {

	private boolean isRebelEnabled;
	private boolean isLoggingEnabled;

	public GlassfishLaunchHelper(ILaunchConfiguration configuration) {
		try {
			File domainXml = GlassfishUtil.getDomainXmlFile(configuration);
			final GlassFishXmlArgStore glassfishXml = new GlassFishXmlArgStore(domainXml);
			isRebelEnabled = JRebel.getDefault().isEnabledIn(glassfishXml);
			// Logging counts as on when the store holds a rebel log debug argument at all,
			// whatever its value.
			isLoggingEnabled = glassfishXml.findFirst(RebelArgs.rebelLogDebug()).isDefined();
		} catch (CoreException e) {
			RebelLog.getInstance(GlassfishLaunchHelper.class).error(e);
		}
	}

	/**
	 * Only this instance's field changes; nothing is written to the working copy.
	 */
	public void setJRebelEnabled(ILaunchConfigurationWorkingCopy wc, boolean enabled) throws CoreException {
		this.isRebelEnabled = enabled;
	}

	public void setLoggingEnabled(ILaunchConfigurationWorkingCopy wc, boolean enabled) throws CoreException {
		this.isLoggingEnabled = enabled;
	}

	/**
	 * Returns the cached flag for any configuration passed.
	 */
	public boolean isJRebelEnabled(ILaunchConfiguration configuration) throws CoreException {
		return isRebelEnabled;
	}

	public boolean isLoggingEnabled(ILaunchConfiguration configuration) throws CoreException {
		return isLoggingEnabled;
	}
}

/*
 * A shared do-nothing IRebelServer: both agents always report disabled, the setters ignore their
 * input, and the JVM and argument-store lookups return null.
 */
package org.zeroturnaround.eclipse.wtp.ui.config;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;

public class NoAdaptor {

	public static final IRebelServer NO_ADAPTOR = new IRebelServer() {

		public boolean isXRebelEnabled(IServer launchable) {
			return false;
		}

		public void setXRebelEnabled(IServerWorkingCopy workingCopy,
				boolean enabled) throws CoreException {
		}

		public void setJRebelEnabled(IServerWorkingCopy workingCopy,
				boolean enabled) throws CoreException {
		}

		public boolean isJRebelEnabled(IServer launchable) {
			return false;
		}

		// Null rather than an exception, so callers must check the result before using it.
		public JavaVM getJVM(IServer launchable) throws CoreException {
			return null;
		}

		public IArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy)
				throws CoreException {
			return null;
		}
	};
}

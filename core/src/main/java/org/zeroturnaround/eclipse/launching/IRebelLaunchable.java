package org.zeroturnaround.eclipse.launching;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Reads and changes whether something the user launches (of type L, changed through working
 * copies of type WC) starts with the agent. The second agent and the agent's debug log are
 * optional: an adaptor that offers neither reports them off and refuses to turn them on.
 */
public interface IRebelLaunchable<L, WC> {

  boolean isJRebelEnabled(L launchable);

  void setJRebelEnabled(WC workingCopy, boolean enable) throws CoreException;

  default boolean isXRebelEnabled(L launchable) {
    return false;
  }

  default void setXRebelEnabled(WC workingCopy, boolean enable) throws CoreException {
    if (enable) {
      throw RebelPlugin.createCoreException("The second agent cannot be set up for " + workingCopy);
    }
  }

  default boolean isLoggingEnabled(L launchable) {
    return false;
  }

  default void setLoggingEnabled(WC workingCopy, boolean enable) throws CoreException {
    if (enable) {
      throw RebelPlugin.createCoreException("The agent's debug log cannot be set up for " + workingCopy);
    }
  }

  /**
   * The VM the launchable runs on.
   */
  JavaVM getJVM(L launchable) throws CoreException;

}

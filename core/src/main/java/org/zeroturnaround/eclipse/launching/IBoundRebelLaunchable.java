package org.zeroturnaround.eclipse.launching;

import org.eclipse.core.runtime.CoreException;

/**
 * One launchable together with its adaptor: reads and changes it in one step (working copy,
 * change, save).
 */
public interface IBoundRebelLaunchable<L, WC> {

  boolean isJRebelEnabled();

  void setJRebelEnabled(boolean enable) throws CoreException;

  boolean isXRebelEnabled();

  void setXRebelEnabled(boolean enable) throws CoreException;

}

/*
 * Pairs one launchable with the adaptor that reads and changes it. The setters that take no
 * working copy get one from the subclass, let the adaptor change it, then save it.
 */
package org.zeroturnaround.eclipse.launching;

import org.eclipse.core.runtime.CoreException;

/**
 * Binds a launchable to its adaptor; subclasses say how to get and save a working copy.
 */
public abstract class BoundRebelLaunchable<L, WC> implements IBoundRebelLaunchable<L, WC> {

  protected final L launchable;
  public final IRebelLaunchable<L, WC> adaptor;

  public BoundRebelLaunchable(L launchable, IRebelLaunchable<L, WC> adaptor) {
    this.launchable = launchable;
    this.adaptor = adaptor;
  }

  public abstract WC getWorkingCopy() throws CoreException;

  /**
   * @return the saved launchable
   */
  public abstract L saveWorkingCopy(WC workingCopy) throws CoreException;

  public boolean isJRebelEnabled() {
    return adaptor.isJRebelEnabled(launchable);
  }

  /**
   * The change goes into the working copy before it is saved. A caller already holding a working
   * copy uses the two-argument overload and saves the copy itself.
   */
  public void setJRebelEnabled(boolean enable) throws CoreException {
    WC workingCopy = getWorkingCopy();
    setJRebelEnabled(workingCopy, enable);
    saveWorkingCopy(workingCopy);
  }

  public void setJRebelEnabled(WC workingCopy, boolean enable) throws CoreException {
    adaptor.setJRebelEnabled(workingCopy, enable);
  }

  public boolean isXRebelEnabled() {
    return adaptor.isXRebelEnabled(launchable);
  }

  public void setXRebelEnabled(boolean enable) throws CoreException {
    WC workingCopy = getWorkingCopy();
    adaptor.setXRebelEnabled(workingCopy, enable);
    saveWorkingCopy(workingCopy);
  }

}

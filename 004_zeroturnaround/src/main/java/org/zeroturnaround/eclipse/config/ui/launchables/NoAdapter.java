/*
 * Null-object IRebelLaunchable that reports JRebel and logging as off, ignores both setters and
 * has no JVM. RebelLaunchablesTable stores INSTANCE as a cache marker for launchables without an
 * adapter and recognises it by identity.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

public class NoAdapter<L, WC> implements IRebelLaunchable<L, WC> {
  /**
   * This is a single raw-typed instance shared across all L and WC. The cast in getInstance holds
   * because the class keeps no state that depends on either type.
   */
  public static final NoAdapter INSTANCE = new NoAdapter();

  @SuppressWarnings("unchecked")
  public static <L, WC> NoAdapter<L, WC> getInstance() {
    return (NoAdapter<L, WC>)INSTANCE;
  }

  @Override
  public boolean isJRebelEnabled(L launchable) {
    return false;
  }

  @Override
  public void setJRebelEnabled(WC workingCopy, boolean enable) throws CoreException {
  }

  @Override
  public boolean isLoggingEnabled(L launchable) {
    return false;
  }

  @Override
  public void setLoggingEnabled(WC workingCopy, boolean enable) throws CoreException {
  }

  @Override
  public JavaVM getJVM(L launchable) throws CoreException {
    return null;
  }
}

/*
 * Adapts a workspace JRE to the JavaVM the launch code reads: the install folder is checked before
 * it reaches JavaHomeJVM, and the major version comes from the JRE's recorded Java version when it
 * has one.
 */
package org.zeroturnaround.eclipse.jrebel;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * A JRE installed in the workspace (Preferences > Java > Installed JREs) as a JavaVM.
 */
public class VMInstallAdapter extends JavaHomeJVM {

  private final IVMInstall vmInstall;

  /**
   * @throws CoreException when there is no JRE or its folder is gone
   */
  public VMInstallAdapter(IVMInstall vmInstall) throws CoreException {
    // getHome runs before the super call, so a missing or deleted JRE folder fails with a
    // CoreException.
    super(getHome(vmInstall));
    this.vmInstall = vmInstall;
  }

  private static File getHome(IVMInstall vmInstall) throws CoreException {
    if (vmInstall == null || vmInstall.getInstallLocation() == null || !vmInstall.getInstallLocation().isDirectory()) {
      throw RebelPlugin.createCoreException("No JRE" + (vmInstall == null ? " is set up in the workspace" : " at " + vmInstall.getInstallLocation()));
    }
    return vmInstall.getInstallLocation();
  }

  @Override
  public int getMajorVersion() {
    String version = vmInstall instanceof IVMInstall2 ? ((IVMInstall2) vmInstall).getJavaVersion() : null;
    // The version string comes only from IVMInstall2; without it, JavaHomeJVM's own result is
    // used.
    return version != null ? parseMajorVersion(version) : super.getMajorVersion();
  }

  @Override
  public String toString() {
    return vmInstall.getName() + " (" + javaHome + ")";
  }

}

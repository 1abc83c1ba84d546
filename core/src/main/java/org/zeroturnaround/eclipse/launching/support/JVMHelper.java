package org.zeroturnaround.eclipse.launching.support;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.VMInstallAdapter;

public class JVMHelper {

  /**
   * @throws CoreException when there is no JRE or its folder is gone
   */
  public static JavaVM getJavaVM(IVMInstall vmInstall) throws CoreException {
    return new VMInstallAdapter(vmInstall);
  }

  /**
   * The VM of a java executable.
   */
  public static JavaVM getJavaExeJVM(String javaExe) {
    return JVMCache.getInstance(JRebel.getEclipseTempDir()).getJavaExeJVM(javaExe);
  }

}

/*
 * Finds the Java install directory for a server's runtime. It reflectively calls the runtime's
 * non-public getDelegate method, then branches on the delegate: generic and Tomcat runtimes report
 * their VM install directly. A WebLogic delegate, matched by class name, is asked for its VM path
 * through reflection. Any other delegate type, and any exception along the way, ends as a logged
 * CoreException carrying one fixed message.
 */
package org.zeroturnaround.eclipse.wtp;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.tomcat.core.internal.TomcatRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.RuntimeDelegate;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Method for getting the Java VM install dir associated with given {@link IServer}
 */
public class Util {
  
  private static final RebelLog log = RebelLog.getInstance(Util.class);
  
  /**
   * Matched as a string, so the WebLogic classes are never referenced at compile time.
   */
  private static final String WL_RUNTIME_CLASSNAME = "oracle.eclipse.tools.weblogic.server.internal.WeblogicServerRuntime";
  
  public static File getJVMInstallLocation(IServer server) throws CoreException {
    org.eclipse.wst.server.core.internal.Runtime rt = (org.eclipse.wst.server.core.internal.Runtime) server.getRuntime();
    
    debug("RUNTIME CLASS IS :" + rt.getClass().toString());
    
    String errorMsg = "VM install location detection FAILED!!";
    try {
      Method getDelegateMethod = org.eclipse.wst.server.core.internal.Runtime.class.getDeclaredMethod("getDelegate",
          IProgressMonitor.class);
      // getDelegate is looked up as a declared method; setAccessible lets it be invoked even
      // though it is not public.
      getDelegateMethod.setAccessible(true);
      RuntimeDelegate rtDelegate = (RuntimeDelegate) getDelegateMethod.invoke(rt, new NullProgressMonitor());
      
      // a generic server
      if (rtDelegate instanceof GenericServerRuntime) {
        GenericServerRuntime genericRt = (GenericServerRuntime) rtDelegate;
        IVMInstall vmInstall = genericRt.getVMInstall();
        File installLocation = vmInstall.getInstallLocation();
        debug(" === INSTALL LOCATION IS : " + installLocation);
        return installLocation;
      }
      
      // a well-known tomcat server
      if (rtDelegate instanceof TomcatRuntime) {
        TomcatRuntime tomcatRt = (TomcatRuntime) rtDelegate;
        File installLocation = tomcatRt.getVMInstall().getInstallLocation();
        debug(" === INSTALL LOCATION IS : " + installLocation);
        return installLocation;
      }
      
      // a weblogic runtime object
      if (rtDelegate.getClass().getName().equals(WL_RUNTIME_CLASSNAME)) {
        
        // getDeclaredMethod finds only methods declared on the delegate's own class, not inherited
        // ones; a missing method raises NoSuchMethodException, which the catch below handles.
        Method getVmLocationMethod = rtDelegate.getClass().getDeclaredMethod("getJavaVmLocation");
        IPath vmPath = (IPath) getVmLocationMethod.invoke(rtDelegate);
        String vmLocation = vmPath.toOSString();
        
        File installLocation = new File(vmLocation);
        debug(" === INSTALL LOCATION IS : " + installLocation);
        return installLocation;
      }
      
      debug(rtDelegate.getClass().toString());
      
      // Thrown inside the try, so the catch below logs it and throws a fresh CoreException with
      // the same message. A null VM install or path fails the same way, through a caught
      // NullPointerException.
      throw RebelPlugin.createCoreException(errorMsg);
    }
    catch (Exception e) {
      RebelLog.log(e);
      throw RebelPlugin.createCoreException(errorMsg);
    }
    
  }
  
  protected static void debug(String msg) {
    log.debug(msg);
  }
}

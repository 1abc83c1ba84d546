/*
 * Wraps a server's delegate object and reads and writes its VM argument string through reflection.
 * The delegate is found by adapting the server to the first loadable class from a fixed list of
 * delegate class names. The constructor resolves the delegate and both accessor methods once, so
 * the overridden launch-helper hooks only invoke them. Neither hook uses the launch configuration
 * it is given, so the arguments are read from and written to the delegate rather than the
 * configuration.
 */
package org.zeroturnaround.eclipse.wtp.containers.geronimo;

import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.launch.LaunchHelper;

public class GeronimoLaunchHelper extends LaunchHelper {
  
  private final Object geronimoServerDelegate;
  private final Method getVMArgs;
  private final Method setVMArgs;

  public GeronimoLaunchHelper(IServer server) {
    
    // Names are tried in this order, and the first that both loads and yields an adapter wins, so
    // a server matching several names gets the earliest entry.
    Object delegate = getFirstAvailableDelegate(server, 
        new String[] {
          "org.apache.geronimo.st.v21.core.GeronimoServerDelegate",
          "org.apache.geronimo.st.v11.core.GeronimoServerDelegate",
          "org.apache.geronimo.st.core.GeronimoServerDelegate",
          "org.apache.geronimo.st.v30.core.GeronimoServerDelegate",
    } );
    
    if (delegate == null) {
      throw new RuntimeException("Unable to find any known GeronimoServletDelegate for server: " + server);
    }
    
    this.geronimoServerDelegate = delegate;
    
    try {
      // Both methods are looked up on the delegate's runtime class; a missing getVMArgs() or
      // setVMArgs(String) fails construction with an unchecked exception.
      this.getVMArgs = this.geronimoServerDelegate.getClass().getMethod("getVMArgs");
      this.setVMArgs = this.geronimoServerDelegate.getClass().getMethod("setVMArgs", String.class );
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected String getVMArguments(ILaunchConfiguration workingCopy) throws CoreException {
    try {
      String value = (String) this.getVMArgs.invoke(this.geronimoServerDelegate);
      // A null result becomes the empty string, so callers always receive a string they can append
      // to.
      return value == null ? "" : value;
    }
    catch (Exception e) {
      throw RebelPlugin.createCoreException("Error getting VM args", e);
    }
  }

  @Override
  protected void setVMArguments(ILaunchConfigurationWorkingCopy workingCopy, String newArgs) throws CoreException {
    try {
      this.setVMArgs.invoke(this.geronimoServerDelegate, newArgs);
    }
    catch (Exception e) {
      throw RebelPlugin.createCoreException("Error setting VM args", e);
    }  
  }

  public String getVMArguments() {
    try {
      // The hook ignores its configuration argument, so null is passed; a CoreException is
      // rethrown unchecked.
      return getVMArguments(null);
    }
    catch (CoreException e) {
      throw new RuntimeException(e);
    }
  }

  private static Object getFirstAvailableDelegate(IAdaptable object, String[] delegateClasses) {
    for (String delegateClassName : delegateClasses) {
      try {
        // A class that is not on the classpath throws here; the empty catch swallows it and the
        // loop moves on to the next name, returning null only when none of them produce an
        // adapter.
        Class<?> delegateClass = Class.forName(delegateClassName);
        Object delegate = object.getAdapter(delegateClass);
        if (delegate != null) {
          return delegate;
        }
      }
      catch (Exception e) {}
    }
    return null;
  }
}

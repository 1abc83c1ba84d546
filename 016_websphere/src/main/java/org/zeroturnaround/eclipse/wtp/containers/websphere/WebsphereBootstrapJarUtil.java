package org.zeroturnaround.eclipse.wtp.containers.websphere;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.JVMHelper;

/**
 * Utility class for generating a server-specific bootstrap.jar file.
 * 
 */
public class WebsphereBootstrapJarUtil {

  /**
   * Generates server-specific bootstrap JAR for this server and returns the path to it.
   * 
   * @param server Specifies server for which to generate custom bootstrap.jar
   * @return Path to generated bootstrap.jar
   * @throws CoreException
   */
  public static String generate(IServer server) throws CoreException {
    // calculating path to JVM used in Websphere: use its runtime dir as a
    // source
    IRuntime rt = server.getRuntime();
    IPath location = rt.getLocation();
    // The JVM is assumed to be in the "java" directory under the runtime location.
    String pathToJVM = location.append("java").toOSString();
    // decode escaped spaces ("%20") in the path
    if (pathToJVM != null) {
      if (pathToJVM.contains("%20")) {
        // The location may carry URL-escaped spaces, which would not resolve as a file path.
        pathToJVM = pathToJVM.replace("%20", " ");
      }
    }
    System.out.println("[bootstrap generator] my guess is that WAS Java runtime is at : " + pathToJVM);

    try {
      return JRebel.getDefault().getBootstrapJarPath(JVMHelper.getPathToJava(new File(pathToJVM)));
    }
    catch (Exception e) {
      // CoreExceptions pass through unchanged. Any other exception is converted, so callers deal
      // with one exception type.
      if (e instanceof CoreException) {
        throw ((CoreException) e);
      }
      throw RebelPlugin.createCoreException(e.getMessage());
    }
  }

}

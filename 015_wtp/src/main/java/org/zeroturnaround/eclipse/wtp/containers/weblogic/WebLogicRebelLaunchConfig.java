/*
 * Provides the launch configuration for servers matched as WebLogic. It builds on the
 * environment-variable argument base class and names JAVA_OPTIONS as the variable. getJVM tries to
 * find the Java home from the server runtime's install location and the domain directory. When
 * that lookup fails or finds nothing, it falls back to the superclass result. Each time the flag
 * is switched on, and on each update while it is on, the server's start_as_wlx attribute is turned
 * off and the server is saved.
 */
package org.zeroturnaround.eclipse.wtp.containers.weblogic;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.weblogic.WLSVariables;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.eclipse.launching.launchconfig.EnvVarDynArgsRebelLaunchConfig;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.eclipse.wtp.launching.launchconfig.ServerBasedRebelLaunchConfig;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WebLogicRebelLaunchConfig extends EnvVarDynArgsRebelLaunchConfig {

  /**
   * Used for diagnostic logging, while consoleLog below carries the warning the user sees when the
   * start mode is changed.
   */
  private static final Log log = Log.getInstance(WebLogicRebelLaunchConfig.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(WebLogicRebelLaunchConfig.class);

  /**
   * Both domain-directory keys go to ServerHelper.getFirstAttribute in this order. A domain path
   * stored under either name can therefore be used.
   */
  private static final String ATTR_WEBLOGIC_DOMAIN_PATH = "weblogic_domain_path";
  private static final String ATTR_WEBLOGIC_DOMAIN_PATH_MYECLIPSE = "DOMAIN_DIRECTORY";

  private static final String JAVA_OPTIONS = "JAVA_OPTIONS";

  public WebLogicRebelLaunchConfig() {
    // The second argument is true only when the IDE runs on Windows. Its effect lies in the
    // superclass.
    super(JAVA_OPTIONS, EnvironmentUtil.isWindows());
  }

  @Override
  public JavaVM getJVM(ILaunchConfiguration config) throws CoreException {
    try {
      IServer server = ServerLaunchables.getServer(config);
      if (server != null) {
        IPath installLocation = server.getRuntime().getLocation();
        String domainPath = ServerHelper.getFirstAttribute(server, null, ATTR_WEBLOGIC_DOMAIN_PATH, ATTR_WEBLOGIC_DOMAIN_PATH_MYECLIPSE);
        log.info("getJVM() domainPath=" + domainPath);
        // WLSVariables needs both the install directory and the domain directory. If either is
        // missing, the Java home lookup is skipped.
        if (installLocation != null && domainPath != null) {
          // Auto-discover the java home
          File tmpDir = JRebelClientAdapter.getInstance().getClientSettings().getIdeTempFolder();
          WLSVariables wls = new WLSVariables(Maybe.some(installLocation.toFile()), new File(domainPath), tmpDir);
          Maybe<String> javaHome = wls.getJavaHome();
          if (javaHome.isDefined()) {
            log.info("getJVM() javaHome=" + javaHome.get());
            return JavaVM.getJavaJVM(javaHome.get());
          }
        }
        // Only a missing domain path triggers inspectserver. A null install location with a known
        // domain path falls through quietly.
        if (domainPath == null) {
          ServerHelper.inspectserver(server);
        }
      }
    } catch (Exception e) {
      log.error(e);
    }
    return super.getJVM(config);
  }

  @Override
  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // The superclass stores the flag first. The start-mode attribute is then changed only when
    // enabling; disabling leaves it as it is.
    super.setJRebelEnabled(workingCopy, enable);

    // Express Mode is disabled when attaching JRebel.
    if (enable) {
      disableWeblogicJavaOptionsOverwrite(workingCopy);
    }
  }

  @Override
  public void updateIfNecessary(ILaunchConfiguration config) throws CoreException {
    super.updateIfNecessary(config);

    // Disable express mode only when JRebel is enabled in the launch configuration.
    if (isJRebelEnabled(config)) {
      // Running this on every update keeps the attribute off even if it was turned back on after
      // the flag was set.
      disableWeblogicJavaOptionsOverwrite(config);
    }
  }

  private void disableWeblogicJavaOptionsOverwrite(ILaunchConfiguration config) throws CoreException {
    String key = "start_as_wlx";

    // Attempt to turn off express mode.
    IServer server = ServerLaunchables.getServer(config);

    // A missing attribute reads as false. The server is therefore only edited and saved when the
    // attribute is explicitly true, which avoids a save on each update.
    if (server.getAttribute(key, false)) {
      IServerWorkingCopy swc = ServerBasedRebelLaunchConfig.getServerWorkingCopy(config);
      swc.setAttribute(key, false);
      swc.save(true, new NullProgressMonitor());

      // User notification.
      consoleLog.warn("Disabling Express Mode for server '{}' due to compatibility reasons.", server.getId());
    }
  }
}

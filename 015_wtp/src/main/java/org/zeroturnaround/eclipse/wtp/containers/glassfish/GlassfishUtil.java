/*
 * Turns the JRebel on/off choice of a GlassFish launch configuration into argument changes and
 * writes them into the server's domain.xml. The choice lives in the launch attribute
 * JRebel.isEnabled: setValuesToConfig writes it, and isRebelEnabled reads it with false as the
 * default. commitChangesToFileSystem reads the choice back, builds additions for the
 * configuration's VM or a fixed set of removals, and applies them to a GlassFishXmlArgStore. To
 * find domain.xml, several attribute sets are tried in a fixed order before falling back to the
 * server location.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.launching.support.JVMHelper;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Applies the JRebel JVM arguments chosen in a Glassfish launch configuration to the domain.xml of the server.
 * 
 */
public class GlassfishUtil {

  
  private static final Log log = Log.getInstance(GlassfishUtil.class);
  
  private static final String JREBEL_ENABLED   = "JRebel.isEnabled"; 
  /**
   * The sunappserver keys are looked up in the generic server instance properties map.
   */
  private static final String DOMAIN_PATH      = "sunappserver.domainpath";
  private static final String DOMAIN_DIR       = "sunappserver.domaindir";
  private static final String DOMAIN_NAME      = "sunappserver.domainname";
  /**
   * The glassfish keys are read directly as server attributes rather than from the properties map.
   */
  private static final String DOMAIN_PATH_LUNA = "glassfish.domainpath";
  private static final String DOMAIN_DIR_LUNA  = "glassfish.domaindir";
  private static final String DOMAIN_NAME_LUNA = "glassfish.domainname";
  /**
   * Domain name used only by the last fallback, together with server-location.
   */
  private static final String DOMAIN_NAME_MYECLIPSE = "SUN_DOMAIN_NAME";
  
  /**
   * Holds static helpers only, so it is never instantiated.
   */
  private GlassfishUtil() {
  }
  
  /**
   * On enable, the additions are computed for the VM resolved from the launch configuration; on
   * disable, the fixed removal set is returned. A CoreException is logged and yields an empty
   * ArgChanges, so callers receive no exception.
   */
  public static ArgChanges enableOrDisableJRebel(ILaunchConfiguration config, boolean enable) {
    try {
      if (enable) {
        IVMInstall vmInstall = JavaRuntime.computeVMInstall(config);
        return EclipseLaunchingArgs.getJVMArgAdditions(JVMHelper.getJavaVM(vmInstall), null);
      } else {
        return EclipseLaunchingArgs.getJVMArgRemovals();
      }
    } catch (CoreException e) {
      log.error(e);
      return new ArgChanges();
    }
  }
  
  public static ArgChanges enableOrDisableLogging(GlassFishXmlArgStore store, boolean enable) {
    ArgChanges changes = new ArgChanges();
    if(enable) {
      changes.add(RebelArgs.rebelLogDebug());
    } else {
      changes.remove(RebelArgs.rebelLogDebug());
    }
    return changes;
  }

  public static void commitChangesToFileSystem(ILaunchConfigurationWorkingCopy config) throws CoreException {
	  // Without a server-id attribute, nothing is written.
	  if(!isInitializableFrom(config)) {
		  return;
	  }
	  GlassFishXmlArgStore store = new GlassFishXmlArgStore(getDomainXmlFile(config));
      // For example, a stored false gives the removal set, so saving with JRebel off applies
      // removals to domain.xml.
      ArgChanges changes = enableOrDisableJRebel(config, isRebelEnabled(config));
      store.apply(changes);      
  }
  
  public static boolean isRebelEnabled(ILaunchConfigurationWorkingCopy config) throws CoreException {
    return config.getAttribute(JREBEL_ENABLED, false);
  }
  
  public static void setValuesToConfig(ILaunchConfigurationWorkingCopy config, boolean rebelEnabled) {
    config.setAttribute(JREBEL_ENABLED, rebelEnabled);
  }
 
  public static File getDomainXmlFile(ILaunchConfiguration config) throws CoreException {
    IServer iServer = ServerLaunchables.getServer(config);
    Server server = (Server)iServer;
    return getDomainXmlFile(server);
  }

  protected static boolean isInitializableFrom(ILaunchConfiguration config) throws CoreException {	      
    // Only the presence of the key is checked, not its value.
    return config.getAttributes().containsKey("server-id");
  }
  
  public static File getDomainXmlFile(IServer iServer) throws CoreException {
    // The older domain keys come from this properties map; the newer ones are plain server
    // attributes.
    Map<String, String> properties = ServerHelper.getAttribute(iServer, "generic_server_instance_properties", new HashMap<String,String>());

    // Work out the domain directory from whichever attributes the server defines
    Server server = (Server) iServer;
    
    IPath domainPath = null;
    // A full domain path wins over dir plus name. For example, dir /gf/domains with name domain1
    // gives /gf/domains/domain1.
    if (properties.get(DOMAIN_PATH) != null) {
      domainPath = new Path (properties.get(DOMAIN_PATH));
    } else if (properties.get(DOMAIN_DIR) != null && properties.get(DOMAIN_NAME) != null) {
      domainPath = new Path (properties.get(DOMAIN_DIR)).append(properties.get(DOMAIN_NAME));
    }  else if (server.getAttribute(DOMAIN_PATH_LUNA,(String) null) != null) {
      domainPath = new Path (server.getAttribute(DOMAIN_PATH_LUNA,(String) null));
    } else if (server.getAttribute(DOMAIN_DIR_LUNA,(String) null) != null && 
               server.getAttribute(DOMAIN_NAME_LUNA,(String) null) != null) {
      domainPath = new Path (server.getAttribute(DOMAIN_DIR_LUNA,(String) null)).append(
                            server.getAttribute(DOMAIN_NAME_LUNA,(String) null));
    } else {
      // Last resort: <server-location>/domains/<SUN_DOMAIN_NAME>.
      domainPath = new Path (server.getAttribute("server-location", (String) null)).append("domains").append(
                          server.getAttribute(DOMAIN_NAME_MYECLIPSE,(String) null));
    }
    // For example, /gf/domains/domain1 becomes /gf/domains/domain1/config/domain.xml, using
    // platform separators from toOSString.
    String fullPath = domainPath.append("config").append("domain.xml").toOSString();
    log.info("-- Found domain.xml full path to be : " + fullPath);
    return new File(fullPath);
  }
}

/*
 * Maps a server to an adaptor by matching its type id against pattern lists. Plain
 * launch-config-based adaptors serve the standard and WebLogic groups, and dedicated adaptor
 * classes serve the rest. A server that matches no list, or whose matching throws a
 * RuntimeException, is logged as unknown and gets null.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import java.util.Map;

import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.zeroturnaround.eclipse.launching.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import org.zeroturnaround.eclipse.wtp.containers.geronimo.GeronimoRebelServer;
import org.zeroturnaround.eclipse.wtp.containers.glassfish.GlassFishRebelServer;
import org.zeroturnaround.eclipse.wtp.containers.wasliberty.WASLibertyRebelServer;
import org.zeroturnaround.eclipse.wtp.containers.weblogic.WebLogicRebelLaunchConfig;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Picks an adaptor from the server type id. The groups are checked in order: standard, WebLogic,
 * GlassFish, WAS Liberty, Geronimo. The first match wins.
 */
public class DefaultRebelServerProvider implements IRebelServerProvider {

  private static final Log log = Log.getInstance(DefaultRebelServerProvider.class);

  /**
   * Patterns ending in * match any type id with that prefix; the others must match exactly. This
   * list also holds a weblogic-named pattern. Because it is checked first, those servers get the
   * VM-arguments config and not WebLogicRebelLaunchConfig.
   */
  protected static final String[] STD_ADAPTOR_SERVER_IDS = {
    "org.eclipse.jst.*",
    "org.mortbay.jetty.*",
    "org.jboss.ide.eclipse.as.*",
    "com.vmware.server.tc.*",
    "com.pivotal.server.tc.*",
    "com.springsource.tcserver.*",
    "com.liferay.ide.eclipse.server.tomcat.*",
    "com.liferay.ide.server.portal",
    "com.liferay.studio.eclipse.server.ee.*",
    "com.genuitec.waslp.core.server.*",
    "com.google.cloud.tools.eclipse.appengine.standard.*",
    "com.genuitec.embedded.tomcat.server.*",
    "com.genuitec.tomee.server.*",
    "com.genuitec.glassfish.server.*",
    "com.genuitec.jetty.core.server.*",
    "com.genuitec.jboss.core.server.*",
    "com.genuitec.wildfly.core.server.*",
    "com.genuitec.oracle.core.server.*",
    "com.genuitec.resin.core.server.*",
    "com.genuitec.weblogic.core.server.*",
    "com.ibm.etools.wdt.server.*"
  };

  /**
   * For example, "com.bea.weblogic1*" matches any type id starting with "com.bea.weblogic1", while
   * "weblogic.server" must match exactly.
   */
  protected static final String[] WEBLOGIC_ADAPTOR_SERVER_IDS = {
    "com.bea.wlw.*",
    "com.bea.weblogic1*",
    "weblogic.server"
  };

  protected static final String[] GLASSFISH_ADAPTOR_SERVER_IDS = {
    "com.sun.enterprise.jst.server.*",
    "org.glassfish.jst.server.*",
    "glassfish.server",
    "payara.server"
  };

  protected static final String[] GERONIMO_ADAPTOR_SERVER_IDS = {
    "org.apache.geronimo.server.*"
  };

  /**
   * Declared after Geronimo but checked before it in createRebelServer.
   */
  protected static final String[] WAS_LIBERTY_ADAPTOR_SERVER_IDS = {
    "com.ibm.ws.st.server.*"
  };

  @Override
  public IRebelServer createRebelServer(IServer server) {
    return createRebelServer(server, null);
  }

  @Override
  @SuppressWarnings("rawtypes")
  public IRebelServer createRebelServer(IServer server, Map cookies) {
    try {
      if (RebelServerProviders.typeIdMatches(server, STD_ADAPTOR_SERVER_IDS)) {
        return new LaunchConfigBasedRebelServer(new VMArgsDynArgsRebelLaunchConfig());
      } else if (RebelServerProviders.typeIdMatches(server, WEBLOGIC_ADAPTOR_SERVER_IDS)) {
        return new LaunchConfigBasedRebelServer(new WebLogicRebelLaunchConfig());
      } else if (RebelServerProviders.typeIdMatches(server, GLASSFISH_ADAPTOR_SERVER_IDS)) {
        return new GlassFishRebelServer();
      } else if (RebelServerProviders.typeIdMatches(server, WAS_LIBERTY_ADAPTOR_SERVER_IDS)) {
        return new WASLibertyRebelServer();
      } else if (RebelServerProviders.typeIdMatches(server, GERONIMO_ADAPTOR_SERVER_IDS)) {
        return new GeronimoRebelServer();
      }
    } catch (RuntimeException e) {
      log.error(e);
    }
    logUnknownServerType(server);
    return null;
  }

  /**
   * Tolerates a null server or server type, logging whatever parts are present.
   */
  private void logUnknownServerType(IServer server) {
    StringBuilder sb = new StringBuilder("Unknown server type. ");
    sb.append("server=").append(server);
    if (server != null) {
      IServerType type = server.getServerType();
      sb.append("; type=").append(type);
      if (type != null) {
        sb.append("; typeID=").append(type.getId()).append("; typeName=").append(type.getName());
      }
    }
    log.info(sb.toString());
  }

}

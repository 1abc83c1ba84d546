/*
 * Links launch configurations to the servers they start, in both directions. getServer reads the
 * server id stored on a launch configuration and resolves it through ServerCore.
 * getCachedLaunchConfig goes the other way: it lists the launch configurations of the server
 * type's launch configuration type and picks the one carrying the server's id. isStopServerLaunch
 * tells stop launches apart from start launches. Read failures in the first two lookups are logged
 * and turned into null or false, while getCachedLaunchConfig lets CoreException propagate.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.internal.ServerType;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ServerLaunchables {

    private static final Log log = Log.getInstance(ServerLaunchables.class);

    /**
     * getServer reads this key and getCachedLaunchConfig matches on it, so both directions of the
     * lookup rely on the same attribute.
     */
    private static final String ATTR_SERVER_ID = "server-id";

    private static final String ATTR_STOP_SERVER = "stop-server";
    
    // this is a property from another eclipse plugin.
    private static final String ATTR_JBDS_LAUNCHING_TYPE = "org.eclipse.jdt.launching.MAIN_TYPE";

    /**
     * Yields null when the attribute is absent, when no server has that id, or when reading the
     * attribute throws; the CoreException is logged, not rethrown.
     */
    public static IServer getServer(final ILaunchConfiguration config) {
        try {
            final String serverId = config.getAttribute(ATTR_SERVER_ID, (String) null);
            final IServer s = serverId != null ? ServerCore.findServer(serverId) : null;
            log.info("getServer() serverId='{}', server: '{}'", serverId, s);
            return s;
        } catch (CoreException e) {
            log.error(e);
        }
        return null;
    }

    public static boolean isStopServerLaunch(ILaunchConfiguration configuration) {
        log.trace("isStopServerLaunch");
        try {
            // The literal is on the left of equals, so a missing attribute (null) is simply not a
            // match; only the exact lowercase string "true" counts.
            if ("true".equals(configuration.getAttribute(ATTR_STOP_SERVER, (String) null))) {
                return true;
            }
            // Second, independent test: a launch whose main type is this shutdown class also
            // counts as a stop launch even without the stop-server flag.
            if ("org.jboss.Shutdown".equals(configuration.getAttribute(ATTR_JBDS_LAUNCHING_TYPE, (String) null))) {
                return true;
            }
        } catch (CoreException e) {
            log.error(e);
        }
        return false;
    }

    public static BoundRebelServer bind(IServer server, IRebelServer adaptor) {
        return new BoundRebelServer(server, adaptor);
    }

    public static ILaunchConfiguration getCachedLaunchConfig(IServer server) throws CoreException {
        IServerType serverType = server.getServerType();
        if (serverType == null) {
            return null;
        }
        
        // Expects the server type to be the internal ServerType class, since only that type
        // exposes getLaunchConfigurationType; another implementation would fail the cast.
        ILaunchConfigurationType launchConfigType = ((ServerType) serverType).getLaunchConfigurationType();
        if (launchConfigType == null) {
            return null;
        }
        
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfiguration[] launchConfigs = launchManager.getLaunchConfigurations(launchConfigType);
        
        String id = server.getId();
        // The first configuration whose server-id equals the server's id wins, in whatever order
        // the launch manager returns them.
        for (ILaunchConfiguration launchConfig : launchConfigs) {
            if (id.equals(launchConfig.getAttribute(ATTR_SERVER_ID, ""))) {
                return launchConfig;
            }   
        }
        
        return null;
    }
}

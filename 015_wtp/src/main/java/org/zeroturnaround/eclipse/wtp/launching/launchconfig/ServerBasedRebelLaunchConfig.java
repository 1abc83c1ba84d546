/*
 * Exposes a server adaptor as an IRebelLaunchConfig. When the adaptor is a
 * LaunchConfigBasedRebelServer, queries and setters go to its underlying launch config. Otherwise
 * they go to the adaptor, given the IServer resolved from the configuration's server-id attribute.
 * Both setters also take a server working copy, update automatic publishing and save it, so server
 * state changes on every call. updateIfNecessary copies an enabled state found in the persisted
 * configuration's arg store into the server. The deploy-project check lets the two applicability
 * queries answer false before looking at the server's modules.
 */
package org.zeroturnaround.eclipse.wtp.launching.launchconfig;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.LaunchConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.args.LaunchConfigArgStore;
import org.zeroturnaround.eclipse.launching.launchconfig.IRebelLaunchConfig;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerHelper;
import org.zeroturnaround.eclipse.wtp.containers.glassfish.GlassFishRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.AutomaticPublishing;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.LaunchConfigBasedRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ServerBasedRebelLaunchConfig implements IRebelLaunchConfig {
  
  private static final Log log = Log.getInstance(ServerBasedRebelLaunchConfig.class);
  
  /**
   * Receives every call when launchConfig is null. updateIfNecessary always writes through it,
   * whichever branch the other methods take.
   */
  private final IRebelServer adaptor;
  /**
   * Fixed once in the constructor: non-null exactly when the adaptor is a
   * LaunchConfigBasedRebelServer, and it decides the branch in every delegating method.
   */
  private final IRebelLaunchConfig launchConfig;

  public ServerBasedRebelLaunchConfig(IRebelServer adaptor) {
    log.info("ServerBasedRebelLaunchConfig.ServerBasedRebelLaunchConfig. adaptor: {}", adaptor);
    this.adaptor = adaptor;
    this.launchConfig = getRebelLaunchConfig(adaptor);
  }

  private static IRebelLaunchConfig getRebelLaunchConfig(IRebelServer adaptor) {
    if (adaptor instanceof LaunchConfigBasedRebelServer) {
      return ((LaunchConfigBasedRebelServer) adaptor).underlying;
    }
    return null;
  }

  public ITransientArgStore<ILaunchConfigurationWorkingCopy> getArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy workingCopy) throws CoreException {
    if (launchConfig != null) {
      return launchConfig.getArgStore(config, workingCopy);
    }
    // The adaptor's server-level arg store, fetched with a null context launch config, is wrapped
    // together with the working copy so callers get the same transient store type as in the
    // delegated branch.
    return LaunchConfigArgStore.fake(adaptor.getArgStore(getServer(config), /*contextLaunchConfig*/null), workingCopy);
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) {
    if (launchConfig != null) {
      return launchConfig.isJRebelEnabled(config);
    }
    return adaptor.isJRebelEnabled(getServer(config));
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // Taken before the branch because both branches finish with the publishing update and save. In
    // the delegated branch the server working copy changes only through the publishing setting.
    IServerWorkingCopy wc = getServerWorkingCopy(workingCopy);
    if (launchConfig != null) {
      launchConfig.setJRebelEnabled(workingCopy, enable);
    } else {
      adaptor.setJRebelEnabled(wc, enable);
    }
    AutomaticPublishing.updateAutomaticPublishingSetting(wc, enable);
    wc.save(true, null);
  }

  public boolean isXRebelEnabled(ILaunchConfiguration config) {
    if (launchConfig != null) {
      return launchConfig.isXRebelEnabled(config);
    }
    return adaptor.isXRebelEnabled(getServer(config));
  }

  public void setXRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    IServerWorkingCopy wc = getServerWorkingCopy(workingCopy);
    if (launchConfig != null) {
      launchConfig.setXRebelEnabled(workingCopy, enable);
    } else {
      adaptor.setXRebelEnabled(wc, enable);
    }
    // Publishing stays on while either feature is enabled. For example, disabling XRebel while
    // isJRebelEnabled still reports true passes true here.
    AutomaticPublishing.updateAutomaticPublishingSetting(wc, enable || isJRebelEnabled(workingCopy));
    wc.save(true, null);
  }

  public void setJRebelEnabledForWorkingCopyOnly(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    // Intentionally does nothing.
  }

  public JavaVM getJVM(ILaunchConfiguration config) throws CoreException {
    if (launchConfig != null) {
      return launchConfig.getJVM(config);
    }
    return adaptor.getJVM(getServer(config));
  }

  public boolean isAskToLaunchWithJRebelAllowed(ILaunchConfiguration config) {
    // Deploy-project launches never prompt; otherwise the answer depends only on whether the
    // server has modules ServerHelper.hasJRebelModules accepts.
    if (isDeployProjectToServerLaunch(config)) {
      return false;
    }
    return ServerHelper.hasJRebelModules(getServer(config));
  }

  /**
   * Applies only when a launch config is wrapped. A launch counts as deploy-project when it has at
   * least one mapped resource path. The default empty list makes a missing attribute false, and a
   * read error is logged at debug level and also gives false.
   */
  private boolean isDeployProjectToServerLaunch(ILaunchConfiguration config) {
    if (launchConfig == null) {
      return false;
    }
    try {
      String key = LaunchConfiguration.ATTR_MAPPED_RESOURCE_PATHS;
      List<String> empty = Collections.emptyList();
      return !config.getAttribute(key, empty).isEmpty();
    } catch (CoreException e) {
      log.debug(e);
    }
    return false;
  }

  public void updateIfNecessary(ILaunchConfiguration config) throws CoreException {
    log.info("ServerBasedRebelLaunchConfig.updateIfNecessary. config: {}", config);
    
    // Working copies are skipped; only a persisted configuration's arg store is consulted.
    if (config.isWorkingCopy()) {
      return;
    }

    JRebel jrebel = JRebel.getDefault();
    IArgStore argStore = getArgStore(config, null);
    log.info("got argstore " + argStore );
    // One-way sync: an enabled store turns the feature on in the server and saves, but a disabled
    // store never turns it off.
    if (jrebel.isEnabledIn(argStore)) {
      if (adaptor instanceof GlassFishRebelServer) {
        // The GlassFish server gets the launch config as context while enabling.
        GlassFishRebelServer glassFishServer = (GlassFishRebelServer) adaptor;
        try {
          // GlassFishRebelServer reads the configuration from this field while enabling, so it
          // must be set before setJRebelEnabled. The finally block clears it even when enabling or
          // saving throws, so no later call sees a stale configuration.
          glassFishServer.contextLaunchConfig = config;
          IServerWorkingCopy wc = getServerWorkingCopy(config);
          adaptor.setJRebelEnabled(wc, true);
          wc.save(true, null);
        } finally {
          glassFishServer.contextLaunchConfig = null;
        }
      } else {
        IServerWorkingCopy wc = getServerWorkingCopy(config);
        adaptor.setJRebelEnabled(wc, true);
        wc.save(true, null);
      }
    }
  }

  private static IServer getServer(ILaunchConfiguration config) {
    return ServerLaunchables.getServer(config);
  }

  /**
   * Expects the configuration's server-id to resolve to a server. Returns that server when it is
   * already a working copy, otherwise a fresh working copy that the caller must save for changes
   * to persist.
   */
  public static IServerWorkingCopy getServerWorkingCopy(ILaunchConfiguration config) {
    IServer server = getServer(config);
    if (server.isWorkingCopy()) {
      return (IServerWorkingCopy) server;
    }
    return server.createWorkingCopy();
  }

  /**
   * Same deploy-project short-circuit as isAskToLaunchWithJRebelAllowed, but it tests the server
   * for Java modules instead.
   */
  public boolean isJRebelApplicable(ILaunchConfiguration config) {
    if (isDeployProjectToServerLaunch(config)) {
      return false;
    }
    return ServerHelper.hasJavaModules(getServer(config));
  }

}

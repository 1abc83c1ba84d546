/*
 * At workbench early startup, registers a server lifecycle listener and then schedules background
 * jobs that walk every configured WTP server. If the plugin version stored in preferences differs
 * from the running one, a job toggles JRebel off and on again on each server that has it enabled.
 * The first time the auto-enabled preference is false, a job enables JRebel on all existing
 * servers. A last job builds JRebel bootstrap jars for server JVMs that need one. All of these
 * jobs share one scheduling rule, so none of them runs at the same time as another.
 */
package org.zeroturnaround.eclipse.wtp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.wtp.config.servers.ServerLifecycleListener;
import org.zeroturnaround.eclipse.wtp.launching.AutomaticPublishing;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class BootstrapPreGeneratorForServers implements IStartup {

  private static final Log log = Log.getInstance(BootstrapPreGeneratorForServers.class);

  /**
   * Name of the boolean preference that records that existing servers were already auto-enabled.
   * Once it is set, the enable pass is skipped on later startups.
   */
  private static String KEY_AUTO_ENABLED_SERVERS = "jrebel.eclipse.plugin.wtp.autoenabled";

  /**
   * This rule conflicts with and contains only itself. Jobs that share it are serialized with each
   * other, while jobs that use other rules are not blocked.
   */
  private static final ISchedulingRule mutex = new ISchedulingRule() {

    @Override
    public boolean isConflicting(ISchedulingRule rule) {
      if (rule == this)
        return true;
      return false;
    }

    @Override
    public boolean contains(ISchedulingRule rule) {
      if (rule == this)
        return true;
      return false;
    }
  };

  @Override
  public void earlyStartup() {
    log.info("BootstrapPreGeneratorForServers.earlyStartup. ");
    ServerCore.addServerLifecycleListener(new ServerLifecycleListener());
    JRebel jrebel = JRebel.getDefault();
    // Both the preference updates and the job scheduling in forAll run on the startup thread. The
    // server work itself happens later, in jobs.
    forAll(jrebel);
  }

  private void forAll(final JRebel jrebel) {

    // update prefs on version upgrade, support jrebel upgrade on existing servers
    Preferences prefs = RebelPlugin.getDefault().getPluginPreferences();
    // A stored value that is missing or different from the running plugin version counts as an
    // upgrade. That includes a first install, where no earlier value was written.
    String val = prefs.getString("jrebel.eclipse.plugin.version");
    log.debug("jrebel.eclipse.plugin.version=" + val);
    boolean newVersionInstalled = false;
    String currentVersion = PlatformInfo.getJRebelPluginVersion();
    if (val == null || !val.equals(currentVersion)) {
      log.trace("different from current " + currentVersion);
      newVersionInstalled = true;
      // The new version is written before the upgrade job runs. A cancelled or failed job is
      // therefore not retried on the next startup.
      prefs.setValue("jrebel.eclipse.plugin.version", currentVersion);
      log.trace("saved current to prefs");
    }

    if (newVersionInstalled) {
      upgradeServerConf("Updating server configurations after JRebel upgrade");
    }

    // Preferences.getBoolean yields false for an unset key, so a fresh workspace takes the enable
    // branch once.
    boolean autoenabled = isAutoEnabled();
    log.info("autoenabled=" + autoenabled);
    if (!autoenabled) {
      // The flag is set before the enable job runs, so existing servers are auto-enabled at most
      // once, even if that job is cancelled.
      setAutoEnabled(true);
      changeJRebelEnablementForExistingServers(true);
    }

    Job job = new Job("Pre-generating JRebel bootstrap caches for servers") {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        log.info("running job  " + getName());
        final IServer[] servers = ServerCore.getServers();
        // The wrapper lets the JRebel client report progress and check cancellation through the
        // Eclipse monitor.
        final ProgressMonitor mon = EclipseJRebelClientAdapter.wrapMonitor(monitor);
        // Each server is one unit of work. Only servers that have a JRebel adapter advance the
        // monitor, through the finally block.
        monitor.beginTask("Pre-generating JRebel bootstrap caches for servers", servers.length);
        for (IServer server : servers) {
          if (monitor.isCanceled()) {
            break;
          }
          IRebelServer adapter = RebelServerProviders.createRebelServer(server);
          if (adapter != null) {
            try {
              JavaVM jvm = adapter.getJVM(server);
              // Cancellation is checked again after the JVM is resolved, so a cancel stops the
              // loop before any bootstrap jar is generated.
              if (monitor.isCanceled()) {
                break;
              }
              if (jvm != null && jrebel.supports(jvm) && jrebel.needsBootstrapWith(jvm)) {
                // The returned jar is discarded. The call is made so that the bootstrap cache
                // exists before the server is launched.
                jrebel.getBootstrapJarFile(jvm, mon);
              }
            } catch (CoreException e) {
              // Failures are logged per server, and the loop goes on with the next one.
              log.warn("Problem while pre-generating bootstrap", e);
            } catch (Exception e) {
              log.warn("Problem while pre-generating bootstrap", e);
            } finally {
              monitor.worked(1);
            }
          }
        }
        return Status.OK_STATUS;
      }
    };
    job.setRule(mutex);
    job.schedule();

  }

  /**
   * Rewrites JRebel settings on servers that already have it enabled, by disabling and then
   * re-enabling it. Servers with JRebel disabled, or with no adapter, are left as they are.
   */
  static void upgradeServerConf(String upgradeReason) {
    Job job = new Job(upgradeReason) {

      @Override
      protected IStatus run(IProgressMonitor monitor) {
        log.info("running job  " + getName());
        final IServer[] servers = ServerCore.getServers();
        monitor.beginTask(getName(), servers.length);
        for (IServer server : servers) {
          log.info("server " + server);
          if (monitor.isCanceled()) {
            break;
          }
          IRebelServer adapter = RebelServerProviders.createRebelServer(server);
          try {
            if (adapter != null) {
              boolean isEnabled = adapter.isJRebelEnabled(server);
              log.info("isEnabled " + isEnabled);
              if (isEnabled) {
                // getWorkingCopy is called separately for the disable and the enable step. Unless
                // the server is itself a working copy, each step gets its own new working copy.
                adapter.setJRebelEnabled(getWorkingCopy(server), false);
                log.info("disabled JRebel");
                adapter.setJRebelEnabled(getWorkingCopy(server), true);
                log.info("reenabled JRebel");
              }
            }
          } catch (Exception e) {
            log.warn("Problem while updating server", e);
          } finally {
            monitor.worked(1);
          }
        }
        return Status.OK_STATUS;
      }
    };
    job.setRule(mutex);
    job.schedule();
  }

  protected static void setAutoEnabled(boolean value) {
    Preferences prefs = RebelPlugin.getDefault().getPluginPreferences();
    prefs.setValue(KEY_AUTO_ENABLED_SERVERS, value);
  }

  protected static boolean isAutoEnabled() {
    Preferences prefs = RebelPlugin.getDefault().getPluginPreferences();
    return prefs.getBoolean(KEY_AUTO_ENABLED_SERVERS);
  }

  /**
   * Enables or disables JRebel on the existing runtime servers
   */
  protected static void changeJRebelEnablementForExistingServers(boolean enable) {
    Job job = new Job((enable ? "Enabling" : "Disabling") + " JRebel for existing servers") {

      @SuppressWarnings("restriction")
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        log.info("running job  " + getName());
        final IServer[] servers = ServerCore.getServers();
        monitor.beginTask(getName(), servers.length);
        List<String> updatedServers = new ArrayList<>();
        for (IServer server : servers) {
          log.info("Trying to update JRebel enablement on {}", server.getName());
          if (monitor.isCanceled()) {
            break;
          }
          IRebelServer adapter = RebelServerProviders.createRebelServer(server);
          try {
            if (adapter != null) {
              boolean isEnabled = adapter.isJRebelEnabled(server);
              // enable ^ isEnabled is true exactly when a change is needed. For example,
              // enable=true with isEnabled=false logs true and takes the branch below.
              log.info("JRebel already enabled on server: {} Going to flip setting: {}", isEnabled, enable ^ isEnabled);
              // alter server configuration
              if (enable != isEnabled) {
                // alter runtime flag
                ServerLaunchables.bind(server, adapter).setJRebelEnabled(enable, updatedServers::add);
                log.info("{} JRebel on {}", enable ? "enabled" : "disabled", server.getName());
              }
            }
          } catch (Exception e) {
            log.warn("Problem while updating server", e);
          } finally {
            monitor.worked(1);
          }
        }
        log.info("Updated publishing setting on {} servers", updatedServers.size());
        // The notification runs even after a cancel, with only the servers updated so far. The
        // second argument is the opposite of the requested enablement.
        AutomaticPublishing.notifyAutoPublishChanged(updatedServers, !enable);
        return Status.OK_STATUS;
      }

      };
    job.setRule(mutex);
    job.schedule();
  }

  /**
   * A server that is already a working copy is edited directly. Otherwise a new working copy is
   * created on each call.
   */
  private static IServerWorkingCopy getWorkingCopy(IServer server) throws CoreException {
    if (server instanceof IServerWorkingCopy) {
      return (IServerWorkingCopy) server;
    }
    return server.createWorkingCopy();
  }
}

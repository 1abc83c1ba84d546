/*
 * Runs once at workbench startup to wire up remote server support. It installs the
 * console-mirroring logger, collects the workspace's remoting projects, starts metrics with that
 * list plus a callback that rescans on demand, and registers a module adapter for console and
 * disable requests. It then hooks license changes and UI listeners, migrates each collected
 * project and, unless the old sync implementation is selected, schedules a delayed job that starts
 * file event processors. Work on workbench windows and notifications is posted to the display
 * thread with asyncExec.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.RemotingProjectListCallback;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ActivationStateUpdater;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.FileEventProcessorManager;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.SynchronizationUtil;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.RemotingModuleAdapter;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/**
 * Starts plugin
 */
public class RemotingPluginStartup implements IStartup{

    private static final Log log = Log.getInstance(RemotingPluginStartup.class);

    @Override
    public void earlyStartup() {
        log.info("earlyStartup");
        // Installed first, so remoting log output from the later steps also reaches the console.
        Logger.setInstance(new RemotingLogger());
        
        // This snapshot is shared by metrics, the welcome notification and migration; the callback
        // below rescans on each call, so metrics can see projects added later.
        final List<Project> remotingProjects = getRemotingProjects();
        
        RemotingProjectListCallback plc = new RemotingProjectListCallback() {
            public List<Project> getAllRemotingProjects() {
                return getRemotingProjects();
            }
        };
        
        RemotingMetrics.init(remotingProjects, plc);

        // The notification only learns whether any remoting project exists, not how many there
        // are.
        showNotificationWelcomeToRemote2(remotingProjects);
        // The disable handler uses the three-argument overload, so it passes no shell and shows
        // the enablement notification.
        RemotingModuleAdapter.setInstance(new RemotingModuleAdapter() {
            @Override
            public void handleRemotingConsoleOpen() {
                RemotingConsole.getConsole().activate();
            }

            @Override
            public void handleDisableRemotingOnProject(IProject project) {
                try{
                  new RebelRemotingProvider().updateRemotingEnablement(project, false, null);
                } catch (CoreException e) {
                  log.error(e);
                }
            }
        });

        // After registering for future license changes, the state is updated once now, because no
        // change event has fired yet.
        Watcher.listenForLicenseChange(new ActivationStateUpdater());
        ActivationStateUpdater.update();

        final IResourceChangeListener listener = new ResourceChangeListener();

        // Workbench windows must be reached on the UI thread. Both listeners are added in one try,
        // the resource listener first, so a failure adding the perspective listener is only logged.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer.MAX_VALUE as the event mask subscribes the listener to every
                    // resource change event type.
                    ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, Integer.MAX_VALUE);
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new PerspectiveListener());
                } catch(Exception e) {
                    log.info("failed to add PerspectiveListener: "+e);
                }

            }
        });
        // Migration runs on the startup thread right away, so it may finish before the posted UI
        // listener registration runs.
        migrateProjectsToRemote20(remotingProjects);
        if (!RebelPlugin.OLD_SYNC_IMPLEMENTATION) {
            startUpFsListener();
        }
    }

    private void startUpFsListener() {
        // A new job fetches its project list from SynchronizationUtil when it runs, rather than
        // using the startup snapshot.
        Job job = new Job("Initialize filesystem listener for JRebel Remote projects") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                for (IProject project: SynchronizationUtil.getRemotingProjectsList()) {
                    FileEventProcessorManager.getInstance().createProcessor(project);
                }
                return Status.OK_STATUS;
            }
        };
        // Scheduled with a 5000 ms delay.
        job.schedule(5000);
    }

    /**
     * A failing project is logged and migration continues with the remaining ones.
     */
    private void migrateProjectsToRemote20(List<Project> remotingProjects) {
        // Entries that are not RemotingProject instances are logged and skipped; only
        // RemotingProject performs migrations.
        for (Project project: remotingProjects) {
            try {
                if (project instanceof RemotingProject) {
                    ((RemotingProject) project).doMigrations();
                } else {
                    log.info("expected RemotingProject class, got " + project.getClass().getName());
                }
            } catch(Exception e) {
                log.error("Failed to migrate projects to support new remote servers");
                log.error(e);
            }
        }
    }

    /**
     * Each call rescans every project in the workspace root and wraps each remoting project in a
     * new RemotingProject.
     */
    private List<Project> getRemotingProjects() {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = root.getProjects();

        ArrayList<Project> ret = new ArrayList<Project>();

        for (IProject project : projects) {
            log.info("detected project " + project);
            if (ProjectHelper.isJRebelRemotingProject(project)) {
                log.info("has Remote server support enabled");
                RemotingProject rp = new RemotingProject(project);
                try {
                    // The server count is only logged; a failure here does not keep the project
                    // out of the list.
                    log.info("urls len " + rp.getRemoteServersForSync().size());
                } catch(Exception e) {
                    // the server count is only logged
                }
                ret.add(rp);
            }

        }
        return ret;
    }

    /**
     * Posted to the display thread; the flag tells whether the startup snapshot held any remoting
     * projects.
     */
    private void showNotificationWelcomeToRemote2(final List<Project> remotingProjects) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                RemotingNotifier.showWelcomeToRemote2Notification(remotingProjects.size() > 0, RemotingNotifier.Product.ECLIPSE);
            }
        });
    }
}

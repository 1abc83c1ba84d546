/*
 * Decides whether an Eclipse project takes part in remote server support, and switches that
 * support on or off. Enabling stores the server selection, makes sure a rebel-remote.xml exists
 * (restoring a backup or generating a new one into a chosen source folder), clears the disabled
 * flag, adds the remoting nature, refreshes the project and starts a file event processor.
 * Disabling reverses these steps and backs up the XML before deleting it. Each lookup builds a
 * fresh RemotingProject wrapper, and the only state kept is the save listener handed to XML
 * generation and project adapters.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.SyncNowAction;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ToggleRemotingNatureAction;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.FileEventProcessorManager;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.ProjectNatureUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class RebelRemotingProvider implements IRebelRemotingProvider {

    private static final Log log = Log.getInstance(RebelRemotingProvider.class);

    /**
     * This file name is used both to search the project classpath for an existing file and as the
     * name of a newly generated one.
     */
    public static final String REBEL_REMOTE_XML = "rebel-remote.xml";
    
    /**
     * Stays null until setRemotingGenerationListener or setSaveListener is called, and is passed
     * as is to the XML generator and to project adapters.
     */
    private SaveListener remotingGenerationListener;

    public Project getRemotingClientProject(IProject project) {
      return new RemotingProject(project);
    }

    /**
     * Any exception while reading the URL is swallowed and yields null, so callers must handle
     * null.
     */
    public URL getRemoteUrl(IProject project) {
      try {
        return new RemotingProject(project).getRemoteUrl();
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * As with getRemoteUrl, any failure returns null rather than an empty array.
     */
    public URL[] getRemoteUrls(IProject project) {
      try {
        return new RemotingProject(project).getRemoteUrls();
      } catch (Exception e) {
        return null;
      }
    }
    
    public void setRemotingGenerationListener(SaveListener l) {
        this.remotingGenerationListener = l;
    }
    
    /**
     * Fresh delegate instances are built on each call, in a fixed order: the nature toggle first,
     * then sync.
     */
    public IObjectActionDelegate[] getProjectMenuItemDelegates() {
        IObjectActionDelegate[] delegates = new IObjectActionDelegate[] {
                new ToggleRemotingNatureAction(),
                new SyncNowAction(),
                };
        return delegates;
    }

    /**
     * Returns the object registered for the remoting nature id, cast to RemotingProject; a closed
     * project gives null without asking for the nature.
     */
    public static RemotingProject getRemotingProject(IProject project) throws CoreException {
        return (RemotingProject) (project.isOpen() ? project.getNature("org.zeroturnaround.eclipse.remoting.remotingNature") : null);
    }
    
    /**
     * Checks in order: open JRebel project, eligible for JRebel, not flagged as remoting-disabled.
     * It then returns true if the nature is already present. When the auto-nature preference is on
     * and rebel-remote.xml is on the classpath, it adds the nature and returns true if the nature
     * can now be looked up. A CoreException is logged and gives false.
     */
    public boolean isRemotingProject(IProject project) {
        // is remoting project if it is not remoting-disabled JRebel project.
        if (project.isOpen() && ProjectHelper.isJRebelProject(project)) {
            if(!ProjectHelper.isEligibleForJRebel(project)) {
                return false;
            }
            RemotingProject remotingProject = new RemotingProject(project);
            if (remotingProject.isRemotingDisabled()) {
                return false;
            }
            try {
                if (project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
                    return true;
                } else if (isAutoAddJRebelNature() && hasRemoteXml(project)) {
                    // This query has a side effect: it can add the nature. The lookup that follows
                    // confirms the nature is now resolvable before reporting true.
                    ProjectNatureUtil.addNatureTo(project, null, "org.zeroturnaround.eclipse.remoting.remotingNature");
                    if (getRemotingProject(project) != null) {
                        return true;
                    }
                }
            } catch (CoreException e) {
                log.error(e);
            }
        }
        return false;
    }

    /**
     * Every selection except OFF counts as enabled; the selection is stored for the IDE module
     * before the change is applied, and a notification is shown.
     */
    public void updateRemotingEnablement(IProject project, RemoteServerConfigurations.ServerSelection serverSelection, final Shell shell, final IProgressMonitor monitor) throws CoreException {
        RemoteServerConfigurations.getInstance().setServerSelection(getRemotingClientProject(project).getIdeModule(), serverSelection);
        updateRemotingEnablementInternal(project, !serverSelection.equals(RemoteServerConfigurations.ServerSelection.OFF), shell, monitor, true);
    }
    
    /**
     * Shows the enablement notification and runs without a progress monitor.
     */
    public void updateRemotingEnablement(IProject project, boolean enabled, final Shell shell) throws CoreException {
      RemoteServerConfigurations.getInstance().setServerSelectionEnabled(getRemotingClientProject(project).getIdeModule(), enabled);
      updateRemotingEnablementInternal(project, enabled, shell, null, true);
    }
    
    /**
     * Same as the previous overload, but it uses the caller's monitor and shows no notification.
     */
    public void updateRemotingEnablement(IProject project, boolean enabled, final Shell shell, IProgressMonitor monitor) throws CoreException {
        RemoteServerConfigurations.getInstance().setServerSelectionEnabled(getRemotingClientProject(project).getIdeModule(), enabled);
        updateRemotingEnablementInternal(project, enabled, shell, monitor, false);
      }

    private void updateRemotingEnablementInternal(IProject project, boolean enabled,
              final Shell shell, IProgressMonitor monitor, boolean showNotification) throws CoreException {
        log.info("updateRemotingEnablement for project {}, enable={}", project.getName(), enabled);

        if (enabled) {
            RemotingProject remotingProject = new RemotingProject(project);
            // Only runs when no rebel-remote.xml is found on the classpath, so an existing file is
            // never overwritten.
            if (!hasRemoteXml(project)) {
                // No Java project for a project without the Java nature.
                RemotingXmlGenerator gen = new RemotingXmlGenerator(project, project.hasNature(JavaCore.NATURE_ID) ? JavaCore.create(project) : null);
                RebelRemoteEditor editor = new RebelRemoteEditor();
                // The XML id comes from the project name, made safe for paths and URLs.
                editor.setId(SystemUtils.ensurePathAndURLSafeName(project.getName()));

                // This folder is both the target for restoring a backup and the place where a new
                // file is written.
                IContainer folder = gen.findBestSourceFolderForRemotingXml();

                // restore a previously backed-up XML if there is one, otherwise generate a new one
                if (!restoreRemoteXml(project, folder)) {
                  // The file path is built from the folder's project-relative path plus the fixed
                  // file name.
                  IFile remoteXml = project.getFile(folder.getProjectRelativePath().append(REBEL_REMOTE_XML));
                  byte[] bytes = editor.generateXml();
                  gen.saveRebelRemoteXml(bytes, remoteXml, monitor, remotingGenerationListener);
                }
            }

            // The flag is cleared before the nature is added, because isRemotingProject returns
            // false for a disabled project.
            remotingProject.setRemotingDisabled(false);
            if (!project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
                ProjectNatureUtil.addNatureTo(project, null, "org.zeroturnaround.eclipse.remoting.remotingNature");
                // The notification appears only when the nature is newly added, so enabling a
                // project that already has it shows nothing.
                if (showNotification) {
                    RemotingNotifier.showRemoteServerSupportEnabledNotification(project.getName());
                }
            }
            try {
                // Refreshing makes a restored or generated XML visible to the workspace before the
                // file processor starts.
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e) {
                // refresh failure is ignored
            }
            // initialize activity listeners for this project
            FileEventProcessorManager.getInstance().createProcessor(project);
        } else {
            // stop listener first
            FileEventProcessorManager.getInstance().dispose(project);
            // The flag is set before the XML is deleted, so isRemotingProject reports false from
            // this point on.
            RemotingProject remotingProject = new RemotingProject(project);
            remotingProject.setRemotingDisabled(true);
            // delete markers
            project.deleteMarkers("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem", false, IResource.DEPTH_INFINITE);
            // delete rebel-remote.xml
            deleteRemoteXml(project);
            // The nature is removed last, using the caller's monitor, which may be null.
            if (project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
                ProjectNatureUtil.removeNatureFrom(project, monitor, "org.zeroturnaround.eclipse.remoting.remotingNature");
            }
        }
    }

    /**
     * Returns true only when a backup for this product and XML type was restored into the target
     * folder; false means a new file must be generated.
     */
    private boolean restoreRemoteXml(IContainer projectRoot, IContainer targetFolder) {
      return RebelConfBackupUtil.restore(projectRoot.getLocation().toFile(), targetFolder.getLocation().toFile(), RebelConfBackupUtil.Xml.REBEL_REMOTE_XML,
        RebelConfBackupUtil.Product.ECLIPSE);
    }

    /**
     * Backs up the file before deleting it so that a later enablement can bring it back through
     * restoreRemoteXml. A CoreException is logged and the file may stay in place.
     */
    private static void deleteRemoteXml(IProject project) {
      IFile remoteXml = ProjectHelper.findClasspathFile(project, REBEL_REMOTE_XML, true);
      if (remoteXml != null && remoteXml.exists()) {
        try {
          // this file is intended for future restore
          RebelConfBackupUtil.backup(project.getLocation().toFile(), remoteXml.getLocation().toFile(), RebelConfBackupUtil.Product.ECLIPSE);
          remoteXml.delete(true, null);
        } catch (CoreException e) {
          log.error(e);
        }
      }
    }

    /**
     * Uses the same classpath search as deleteRemoteXml, so "has" and "delete" always refer to the
     * same file.
     */
    private boolean hasRemoteXml(IProject project) {
      if(ProjectHelper.findClasspathFile(project, REBEL_REMOTE_XML, true) != null) {
        return true;
      }
      return false;
    }
    
    /**
     * Reads the boolean preference stored under "jrebelAutoNature" in the main JRebel plugin's
     * store.
     */
    private static boolean isAutoAddJRebelNature() {
        return RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelAutoNature");
    }

    /**
     * The adapter gets whichever listener is set at the moment of the call; assigning a new
     * listener later does not change adapters already returned.
     */
    public IRemotingProject getProjectAdapter(IProject project) {
      return new RemotingProject(project).setRemotingGeneratorListener(remotingGenerationListener);
    }

    /**
     * Alias for setRemotingGenerationListener.
     */
    public void setSaveListener(SaveListener l) {
        setRemotingGenerationListener(l);
    }

}

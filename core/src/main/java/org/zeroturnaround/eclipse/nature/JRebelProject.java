package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.actions.GenerateRebelXmlInSourceFolderAction;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The project nature of projects enabled for class reloading. It puts the builder that keeps
 * rebel.xml up to date into the project's build spec, and enables or disables projects.
 */
public class JRebelProject implements IProjectNature {

  public static final String NATURE_ID = "org.zeroturnaround.eclipse.nature.jrebelNature";
  public static final String BUILDER_ID = "org.zeroturnaround.eclipse.nature.jrebelBuilder";

  private static final Log log = Log.getInstance(JRebelProject.class);

  private IProject project;

  public static void updateJRebelEnablement(IProject project, boolean enable, IProgressMonitor monitor) throws CoreException {
    updateJRebelEnablement(project, enable, null, monitor);
  }

  /**
   * Enabling adds the nature (and so the builder) and writes rebel.xml; a closed project or one
   * without the Java nature is refused with a CoreException. Disabling first turns remote server
   * support off, then removes the nature; rebel.xml stays.
   *
   * @param shell not used; callers pass the one they have
   */
  public static void updateJRebelEnablement(IProject project, boolean enable, Shell shell, IProgressMonitor monitor)
      throws CoreException {
    log.info("updateJRebelEnablement for project {}, enable={}", project.getName(), enable);
    // One workspace operation, so that the builder does not run (and write rebel.xml) meanwhile.
    project.getWorkspace().run(m -> update(project, enable, m), project.getWorkspace().getRoot(), IWorkspace.AVOID_UPDATE, monitor);
  }

  private static void update(IProject project, boolean enable, IProgressMonitor monitor) throws CoreException {
    if (enable) {
      if (!ProjectHelper.isEligibleForJRebel(project)) {
        throw RebelPlugin.createCoreException("Project " + project.getName() + " is closed or is not a Java project");
      }
      ProjectNatureUtil.setNature(project, NATURE_ID, true, monitor);
      for (IRebelXmlLocator locator : Hooks.getHookList(IRebelXmlLocator.class, IRebelXmlLocator.EXTENSION_ID)) {
        locator.updateRebelXmlCache(new EclipseIdeProject(project), true);
      }
      RebelXmlGenerator generator = RebelXmlGenerator.forProject(project);
      IContainer folder = generator.findBestSourceFolderForRebelXml();
      if (folder != null) {
        GenerateRebelXmlInSourceFolderAction.generate(generator, folder);
      } else {
        log.warn("Project {} has no source folder for rebel.xml", project.getName());
      }
    } else {
      RemotingModuleAdapter remoting = RemotingModuleAdapter.getInstance();
      if (remoting != null && ProjectHelper.isJRebelRemotingProject(project)) {
        remoting.handleDisableRemotingOnProject(project);
      }
      ProjectNatureUtil.setNature(project, NATURE_ID, false, monitor);
    }
  }

  /** Appends the builder to the build spec unless it is there. */
  public void configure() throws CoreException {
    IProjectDescription desc = project.getDescription();
    ICommand[] commands = desc.getBuildSpec();
    for (ICommand command : commands) {
      if (BUILDER_ID.equals(command.getBuilderName())) {
        return;
      }
    }
    ICommand[] newCommands = new ICommand[commands.length + 1];
    System.arraycopy(commands, 0, newCommands, 0, commands.length);
    newCommands[commands.length] = desc.newCommand();
    newCommands[commands.length].setBuilderName(BUILDER_ID);
    desc.setBuildSpec(newCommands);
    project.setDescription(desc, null);
  }

  /** Removes the builder from the build spec. */
  public void deconfigure() throws CoreException {
    IProjectDescription desc = project.getDescription();
    ICommand[] commands = desc.getBuildSpec();
    for (int i = 0; i < commands.length; i++) {
      if (BUILDER_ID.equals(commands[i].getBuilderName())) {
        ICommand[] newCommands = new ICommand[commands.length - 1];
        System.arraycopy(commands, 0, newCommands, 0, i);
        System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
        desc.setBuildSpec(newCommands);
        project.setDescription(desc, null);
        return;
      }
    }
  }

  public IProject getProject() {
    return project;
  }

  public void setProject(IProject project) {
    this.project = project;
  }
}

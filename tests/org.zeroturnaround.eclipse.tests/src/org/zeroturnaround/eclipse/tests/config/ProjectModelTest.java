package org.zeroturnaround.eclipse.tests.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.config.model.ProjectModel;

/** The Projects tab's list: projects that a working set holds through their source folders. */
public class ProjectModelTest {

  @Test
  public void workingSetOfSourceFoldersListsTheirProjectOnce() throws Exception {
    // JDT's own "Java Main Sources" set holds source folders, which adapt to their project once JDT's UI runs
    Platform.getBundle("org.eclipse.jdt.ui").start(Bundle.START_TRANSIENT);
    IProject project = ConfigCentreTest.javaProject("sources", "src", "res");
    try {
      IJavaProject javaProject = JavaCore.create(project);
      IWorkingSet set = PlatformUI.getWorkbench().getWorkingSetManager().createWorkingSet("Sources",
          new IAdaptable[] { javaProject.getPackageFragmentRoot(project.getFolder("src")),
              javaProject.getPackageFragmentRoot(project.getFolder("res")) });
      assertArrayEquals(new IProject[] { project }, ProjectModel.getAllJavaProjectsIn(set));
    } finally {
      project.delete(true, true, null);
    }
  }
}

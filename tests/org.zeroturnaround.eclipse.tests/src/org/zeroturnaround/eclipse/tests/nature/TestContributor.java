package org.zeroturnaround.eclipse.tests.nature;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlContributor;
import org.zeroturnaround.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.eclipse.actions.extension.RebelWebEntry;

/** A contributor (as a web module's would be) for the project named "contributed" only. */
public class TestContributor implements IRebelXmlContributor {

  /**
   * Matches by exact, case-sensitive name, so a project named "Contributed" gets the empty answers
   * too.
   */
  private static boolean mine(IProject project) {
    return project.getName().equals("contributed");
  }

  public boolean isHandlingDefaultClassPathEntries(IProject project) {
    return mine(project);
  }

  public List<RebelClasspathEntry> getClasspathEntries(IProject project) {
    return mine(project) ? List.of(new RebelClasspathEntry(project.getFolder("module-classes").getLocation()))
        : Collections.emptyList();
  }

  public List<RebelWebEntry> getWebPathEntries(IProject project) {
    return mine(project) ? List.of(new RebelWebEntry(project.getFolder("WebContent").getLocation()).contextPath("/app").excludes("WEB-INF/**"))
        : Collections.emptyList();
  }
}

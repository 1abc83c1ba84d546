/*
 * Chooses the project-relative folder for rebel.xml in an m2e project. It returns null when m2e is
 * missing, the project lacks the Maven nature or a facade, or reading fails. Resource folders come
 * from the facade's getResourceLocations, read through reflection so that either an array or a
 * List return type works. findBestLocation then narrows them to one path. The cache update hook
 * does nothing.
 */
package org.zeroturnaround.eclipse.maven;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MavenRebelXmlLocator implements IRebelXmlLocator {

  private static final Log log = Log.getInstance(MavenRebelXmlLocator.class);
  private static final IPath DEFAULT_RESOURCE = new Path("src/main/resources");

  @Override
  public IPath getRebelXmlLocation(EclipseIdeProject project) {
    if (!MavenIntegrationChecker.isSupported()) {
      return null;
    }
    try {
      if (!project.getEclipseProject().hasNature("org.eclipse.m2e.core.maven2Nature")) {
        return null;
      }
      IMavenProjectFacade projectFacade = MavenPlugin.getMavenProjectRegistry().getProject(
          project.getEclipseProject());
      if (projectFacade == null) {
        log.info("Project {} has Maven nature, but no facade", project);
        return null;
      }
      log.debug("Project {} has Maven nature, searching for resources configuration", project);

      // Any exception from this reflective lookup or the later invoke is caught below and yields
      // null.
      Method getResourceLocationsMethod = projectFacade.getClass().getDeclaredMethod(
          "getResourceLocations");
      Class<?> returnType = getResourceLocationsMethod.getReturnType();
      if (!returnType.isArray()) {
        // If List is assignable to the return type, the method is invoked reflectively and the
        // list is converted to an array. Any other non-array type is only warned about, and
        // control falls through to the direct array call.
        if (returnType.isAssignableFrom(List.class)) {
          Object result = getResourceLocationsMethod.invoke(projectFacade);
          IPath[] resourceLocationsArray = ((List<IPath>)result).toArray(new IPath[0]);
          log.debug("using an array converted from a List");
          return findBestLocation(resourceLocationsArray);
        } else {
          log.warn("getResourceLocations() return type is not array or List. It is "
              + returnType);
        }
      }

      IPath[] resourceLocations = projectFacade.getResourceLocations();
      return findBestLocation(resourceLocations);

    } catch (Exception e) {
      log.error("Error reading maven info to find rebel.xml location:", e);
      return null;
    }
  }

  @Override
  public void updateRebelXmlCache(EclipseIdeProject project, boolean force) {
    // nothing to do
  }

  /**
   * Prefers src/main/resources whenever it is listed. Otherwise it returns the lexicographically
   * smallest non-null, non-empty path, so the choice does not depend on input order. Null, empty
   * or all-blank input gives src/main/resources. For example, [res2, "", res1] gives res1.
   */
  static IPath findBestLocation(IPath[] resourceDirs) {
    if (resourceDirs == null || resourceDirs.length < 1) {
      return DEFAULT_RESOURCE;
    }
    if (Arrays.asList(resourceDirs).contains(DEFAULT_RESOURCE)) {
      return DEFAULT_RESOURCE;
    }
    // filter out empty and null
    List<IPath> resourceDirsSorted = new ArrayList<IPath>();
    for (IPath iPath : resourceDirs) {
      if (iPath != null && !"".equals(iPath.toString())) {
        resourceDirsSorted.add(iPath);
      }
    }
    // sort to get the same order always

    Collections.sort(resourceDirsSorted, new Comparator<IPath>() {

      public int compare(IPath o1, IPath o2) {
        String s1Str = o1.toString();
        String s2Str = o2.toString();
        return s1Str.compareTo(s2Str);
      }

    });
    if (!resourceDirsSorted.isEmpty()) {
      return resourceDirsSorted.get(0);
    }
    return DEFAULT_RESOURCE;
  }

}

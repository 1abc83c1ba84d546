/*
 * Chooses the project-relative folder where rebel.xml should be placed in an m2e project, based on
 * the resource directories in its POM. getRebelXmlLocation returns null for projects without Maven
 * nature, without a facade, or when an exception occurs. Otherwise it passes the facade's resource
 * locations to findBestLocation. No cache is kept.
 */
package org.zeroturnaround.eclipse.m2e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Implementation of {@link IRebelXmlLocator} for Maven projects.
 */
public class MavenRebelXmlLocator implements IRebelXmlLocator {

    private static final Log log = Log.getInstance(MavenRebelXmlLocator.class);

    private static final IPath DEFAULT_RESOURCE = new Path("src/main/resources");

    /**
     * @return Location for maven project based on the POM. The default is "src/main/resources" if present. Otherwise
     *         alphabetically first resource location is used.
     */
    @Override
    public IPath getRebelXmlLocation(EclipseIdeProject project) {
        try {
            if (!project.getEclipseProject().hasNature("org.eclipse.m2e.core.maven2Nature")) {
                return null;
            }
            IMavenProjectFacade projectFacade = MavenPlugin.getMavenProjectRegistry().getProject(project.getEclipseProject());
            if (projectFacade == null) {
                log.info("Project {} has Maven nature, but no facade", project);
                return null;
            }
            log.debug("Project {} has Maven nature, searching for resources configuration", project);
            return findBestLocation(projectFacade.getResourceLocations());
        } catch (Exception e) {
            log.error("Error reading maven info to find rebel.xml location:", e);
            return null;
        }
    }

    /**
     * Has no effect, because this locator keeps no cache to refresh.
     */
    @Override
    public void updateRebelXmlCache(EclipseIdeProject project, boolean force) {
    }

    /**
     * Falls back to src/main/resources for a null or empty array. It also returns that path
     * whenever it is among the directories. Otherwise it returns the directory whose string form
     * sorts first.
     */
    static IPath findBestLocation(IPath[] resourceDirs) {
        if (resourceDirs == null || resourceDirs.length < 1) {
            return DEFAULT_RESOURCE;
        }
        // The membership test relies on IPath equality, so only an entry equal to the exact
        // relative path "src/main/resources" matches.
        if (Arrays.asList(resourceDirs).contains(DEFAULT_RESOURCE)) {
            return DEFAULT_RESOURCE;
        }
        // The copy keeps the caller's array from being reordered, because a list from
        // Arrays.asList writes through to its array.
        List<IPath> resourceDirsSorted = new ArrayList<IPath>(Arrays.asList(resourceDirs));
        // The comparison is case-sensitive string order. For example, ["src/res", "Config"] yields
        // "Config", since uppercase letters sort before lowercase.
        Collections.sort(resourceDirsSorted, (o1, o2) -> o1.toString().compareTo(o2.toString()));
        return resourceDirsSorted.get(0);
    }

}

/*
 * Finds the directory that rebel.xml should go in for a Gradle project and caches the answer in
 * the project's storage as a path string plus a timestamp. Lookups read the cache first. They only
 * ask Gradle, through GradleRebelXmlLocatorImpl, when the entry is missing or older than the
 * allowed age, and then store the new value. A marker string stands for "no location", so negative
 * results are cached too. getRebelXmlLocation accepts entries up to 30 days old, while
 * updateRebelXmlCache refreshes entries after 7 days, or every time when forced. The Gradle lookup
 * and the clock are package-private, overridable methods.
 */
package org.zeroturnaround.eclipse.gradle;

import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleRebelXmlLocator implements IRebelXmlLocator {

  private static final Log log = Log.getInstance(GradleRebelXmlLocator.class);

  private static final String CACHE_DIR = "gradle.rebelXmlLocation.dir";
  private static final String CACHE_TIME = "gradle.rebelXmlLocation.time";

  /**
   * Stored in place of a null location and turned back into null on read, so a project without a
   * location is not asked again until the entry expires.
   */
  private static final String NULL = "$NULL$";

  @Override
  public IPath getRebelXmlLocation(EclipseIdeProject project) {
    return getRebelXmlLocationImpl(project, 30); // cache invalidation time 30 days
  }

  @Override
  public void updateRebelXmlCache(EclipseIdeProject project, boolean forceUpdate) {
    // Zero days marks any stored entry as expired, because the age (now minus stored time) is then
    // never below zero unless the clock went back; the returned path is ignored, only the cache
    // update matters.
    int valueValidityDays = forceUpdate ? 0 : 7; // by default cache is valid for 7 days.
    getRebelXmlLocationImpl(project, valueValidityDays);
  }

  private IPath getRebelXmlLocationImpl(EclipseIdeProject project, int valueValidityDays) {
    if (!isSupported(project.getEclipseProject())) {
      return null;
    }

    // Locking on the Eclipse project object makes the read, check and write one step per project,
    // so concurrent callers do not both run the Gradle lookup.
    synchronized (project.getEclipseProject()) {
      log.debug("getRebelXmlLocation for: {}", project.getName());
      
      String path = getRebelXmlLocationFromCache(project, valueValidityDays);
      if (path != null) {
        log.debug("CACHED: {}", path);
        return path.equals(NULL) ? null : new Path(path);
      }

      return updateCacheAndGetNewValue(project);
    }
  }

  private IPath updateCacheAndGetNewValue(EclipseIdeProject ideProject) {
    IPath result = getRebelXmlLocationFromGradle(ideProject.getEclipseProject());
    log.debug("UPDATE_CACHE: {}", result);

    setRebelXmlLocationCache(ideProject, result);
    return result;
  }
  
  String getRebelXmlLocationFromCache(EclipseIdeProject project, int valueValidityDays) {
    // A null time means no entry; an entry stored as the default 0 is still rejected, since its
    // age is decades and fails any day-based check.
    Long time = project.storage().getLongProperty(CACHE_TIME, 0L).get();
    if (time == null) {
      log.debug("NO_CACHE");
      return null;
    }

    long validityMillis = TimeUnit.DAYS.toMillis(valueValidityDays);
    if (!isCacheValid(time, validityMillis)) {
      log.debug("EXPIRED_CACHE: created:{}, validity:{}", time, validityMillis);
      return null;
    }

    return project.storage().getString(CACHE_DIR);
  }
  
  private boolean isCacheValid(long time, long validityTimeMs) {
    try {
      final long currentTime = currentTime();
      
      // Example: an entry written 8 days ago passes the 30-day lookup but fails the 7-day refresh,
      // so updateRebelXmlCache queries Gradle again.
      return currentTime - time < validityTimeMs;
    } catch (Exception e) {
      log.error("Error calculating cache time validity:", e);
      return false;
    }
  }
  
  void setRebelXmlLocationCache(EclipseIdeProject project, IPath result) {
    // The portable form uses forward slashes, so Path can parse the stored string back on any
    // platform.
    project.storage().setString(CACHE_DIR, result == null ? NULL : result.toPortableString());
    project.storage().getLongProperty(CACHE_TIME, 0L).set(currentTime());
  }

  boolean isSupported(IProject project) {
    if (GradleBuildshipIntegration.INSTANCE == null) {
      return false;
    }

    if (GradleRebelXmlLocatorImpl.isGradleProject(project)) {
      return true;
  
    } else {
      return false;
    }
  }
  
  IPath getRebelXmlLocationFromGradle(IProject project) {
    return GradleRebelXmlLocatorImpl.getRebelXmlLocation(project);
  }
  
  long currentTime() {
    return System.currentTimeMillis();
  }

}

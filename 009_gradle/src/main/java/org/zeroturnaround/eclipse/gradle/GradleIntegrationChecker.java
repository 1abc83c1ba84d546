/*
 * Decides once, when the class is first initialized, whether the Gradle Buildship integration can
 * be used: the Buildship core class must load and the reported feature version must parse and be
 * at least 2.0. The answer is kept in a static flag that isSupported only reads.
 */
package org.zeroturnaround.eclipse.gradle;

import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.Version;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleIntegrationChecker {
  private final static Log log = Log.getInstance(GradleIntegrationChecker.class);
  private static final AtomicBoolean cache;

  static {
    // Runs the class and version checks a single time; nothing shown resets the flag afterwards.
    cache = new AtomicBoolean(hasGradleBuildshipPlugin());
  }

  public static boolean isSupported() {
    return cache.get();
  }
  
  private static boolean hasGradleBuildshipPlugin() {
    if (!hasClass("org.eclipse.buildship.core.CorePlugin")) {
      log.debug("Not found org.eclipse.buildship.core.CorePlugin");
      return false;
    }
    String FEATURE_ID = "org.eclipse.buildship";
    String versionString = PlatformInfo.getFeatureVersion(FEATURE_ID);
    Version version;
    try {
      version = new Version(versionString);
    }
    catch (final Exception e) {
      log.error("Failed to parse '{}' version '{}'", FEATURE_ID, versionString, e);
      return false;
    }
    log.debug("Found org.eclipse.buildship v.{}", versionString);
    // For example, "1.0.21" compares below 2.0 and gives false, while "2.0.0" or "3.1" gives true.
    if (version.compareTo(new Version("2.0")) >= 0) {
      return true;
    }
    return false; 
  }
  
  private static boolean hasClass(String name) {
    try {
      // Uses the class loader of this class, so Buildship must be visible to it.
      Class.forName(name);
      return true;
    }
    catch (ClassNotFoundException e) {
      return false;
    }
  }
}

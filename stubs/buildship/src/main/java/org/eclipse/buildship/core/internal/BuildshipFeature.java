// Stand-in for Buildship (org.eclipse.buildship.core, not served by any registry): the installed
// feature org.eclipse.buildship, at this bundle's version.
package org.eclipse.buildship.core.internal;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Serves itself as its only bundle group: feature org.eclipse.buildship, at the version of the
 * bundle holding this class.
 */
public class BuildshipFeature implements IBundleGroupProvider, IBundleGroup {

  private final Bundle bundle = FrameworkUtil.getBundle(BuildshipFeature.class);

  public String getName() {
    return "Buildship (stand-in)";
  }

  public IBundleGroup[] getBundleGroups() {
    return new IBundleGroup[] { this };
  }

  public String getIdentifier() {
    return "org.eclipse.buildship";
  }

  public String getVersion() {
    return bundle.getVersion().toString();
  }

  public String getDescription() {
    return getName();
  }

  public String getProviderName() {
    return "";
  }

  public Bundle[] getBundles() {
    return new Bundle[] { bundle };
  }

  public String getProperty(String key) {
    return null;
  }
}

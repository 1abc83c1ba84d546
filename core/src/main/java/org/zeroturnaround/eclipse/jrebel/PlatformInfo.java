package org.zeroturnaround.eclipse.jrebel;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Versions and names of the running IDE and of this plug-in.
 */
public class PlatformInfo {

  /**
   * The version of the installed feature (or, without feature information, of the bundle with that
   * id), or null.
   */
  public static String getFeatureVersion(String featureId) {
    return getFeatureVersion(featureId, null);
  }

  public static String getFeatureVersion(String featureId, String defaultValue) {
    IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
    if (providers != null) {
      for (IBundleGroupProvider provider : providers) {
        for (IBundleGroup group : provider.getBundleGroups()) {
          if (featureId.equals(group.getIdentifier())) {
            return group.getVersion();
          }
        }
      }
    }
    Bundle bundle = Platform.getBundle(featureId);
    return bundle != null ? bundle.getVersion().toString() : defaultValue;
  }

  /**
   * The platform's version, e.g. 4.33.0.v20240903-0240; without the platform feature, that of the
   * runtime's workbench bundle.
   */
  public static String getVersion() {
    String version = getFeatureVersion("org.eclipse.platform");
    return version != null ? version : getFeatureVersion("org.eclipse.ui.ide", "");
  }

  /** Eclipse 4.5 (Mars). */
  public static boolean isMars() {
    return getVersion().startsWith("4.5.");
  }

  /** The product the IDE was started as (the -product argument), or null. */
  public static String getProductNameArgValue() {
    String product = System.getProperty("eclipse.product");
    if (product == null) {
      IProduct running = Platform.getProduct();
      product = running == null ? null : running.getId();
    }
    return product;
  }

  public static String getJRebelPluginVersion() {
    Bundle bundle = Platform.getBundle(RebelPlugin.PLUGIN_ID);
    return bundle == null ? "" : bundle.getVersion().toString();
  }

  /** The plug-in's version without the build qualifier, e.g. 1.0.0. */
  public static String getTrimmedJRebelPluginVersionForRelease() {
    Bundle bundle = Platform.getBundle(RebelPlugin.PLUGIN_ID);
    if (bundle == null) {
      return "";
    }
    Version v = bundle.getVersion();
    return v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
  }

  public static boolean hasBundle(String bundleId) {
    return Platform.getBundle(bundleId) != null;
  }
}

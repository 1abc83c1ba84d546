/*
 * Answers host-environment property queries with Eclipse details: IDE name and versions, license
 * details, the configuration directory and the global sync-on-build preference. A single eagerly
 * created instance is shared through getInstance. getProperty fetches the latest license info once
 * per call and then switches on the requested property. License properties yield null when no
 * license info is available, and any property without a case also returns null.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.hostenv;

import java.io.File;

import org.zeroturnaround.eclipse.hostenv.EclipseEnvironmentProxyOptions;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.jrebel.remoting.preferences.PreferenceReader;
import org.zeroturnaround.eclipse.util.LicenseStatusProvider;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

/**
 * Provides access to Eclipse specific environment information.
 */
public class EclipseEnvironmentOptions extends EclipseEnvironmentProxyOptions implements EnvironmentOptions {

  /**
   * Created when the class loads; the private constructor keeps this the only instance.
   */
  private static final EclipseEnvironmentOptions instance = new EclipseEnvironmentOptions();

  private EclipseEnvironmentOptions() {
  }

  /**
   * Returns singleton instance of <code>EclipseEnvironmentOptions</code>
   */
  public static EclipseEnvironmentOptions getInstance() {
    return instance;
  }

  @Override
  public String getProperty(Property property) {

    // Fetched up front on every call, even for properties that are not about the license.
    Licensing.SDKLicenseInfo latestLicenseInfo = LicenseStatusProvider.getInstance().getLatestLicenseInfo();

    switch (property) {
    case PROPERTY_IDE:
      return "eclipse";
    case PROPERTY_IDE_VERSION:
      return PlatformInfo.getVersion();
    case PROPERTY_IDE_PRODUCT:
      return PlatformInfo.getProductNameArgValue();
    case PROPERTY_IDE_PLUGIN_VERSION:
      return PlatformInfo.getFeatureVersion("org.zeroturnaround.eclipse.feature");
    case PROPERTY_LICENSE_GUID:
      return latestLicenseInfo != null ? latestLicenseInfo.getGuid() : null;
    case PROPERTY_LICENSE_SOURCE:
      return latestLicenseInfo != null ? latestLicenseInfo.getSourceAsString() : null;
    case PROPERTY_LICENSE_TYPE:
      return latestLicenseInfo != null ? latestLicenseInfo.getTypeAsString() : null;
    // A null configuration directory gives null instead of a path.
    case PROPERTY_REBEL_CONFIG_DIR:
      File configurationDirectory = JRebelConfiguration.getConfigurationDirectory();
      if (configurationDirectory != null) {
        String path = configurationDirectory.getPath();
        return path;
      } else {
        return null;
      }
    case PROPERTY_SYNC_AUTOMATICALLY:
      // Yields the string "true" or "false" from the value cached in PreferenceReader.
      return String.valueOf(PreferenceReader.isSyncOnBuildGlobal());
    }
    
    // Reached for any property that has no case in the switch.
    return null;
  }

}

package org.zeroturnaround.jrebel.client.hostenv;

/**
 * Facts about the IDE the remoting library runs in: the IDE and plug-in, the licence, the agent's
 * configuration folder and whether changes are sent on every build.
 */
public interface EnvironmentOptions {

  enum Property {
    PROPERTY_IDE,
    PROPERTY_IDE_VERSION,
    PROPERTY_IDE_PRODUCT,
    PROPERTY_IDE_PLUGIN_VERSION,
    PROPERTY_LICENSE_GUID,
    PROPERTY_LICENSE_SOURCE,
    PROPERTY_LICENSE_TYPE,
    PROPERTY_REBEL_CONFIG_DIR,
    PROPERTY_SYNC_AUTOMATICALLY
  }

  /** The value, or null when it is not known. */
  String getProperty(Property property);
}

package com.talnolio.jrebel.conf.bus.plugin;

import java.io.Serializable;

/**
 * What is known of one agent plugin: read from its jar, with the defaults of plugin.properties.
 */
public interface PluginInfo extends Serializable {

  String getId();

  String getName();

  String getDescription();

  boolean isHtmlDescription();

  String getAuthor();

  String getWebsite();

  String getSupportedVersions();

  String getTestedVersions();

  String getJarName();

  String getClassName();

  boolean isCorePlugin();

  boolean isEnabledByDefault();

  boolean isDisabledByDefault();

  boolean isFrameworkPlugin();

  boolean isServerPlugin();

  boolean isMiscellaneousPlugin();

}

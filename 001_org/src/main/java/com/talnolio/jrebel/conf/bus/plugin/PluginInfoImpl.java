/*
 * Mutable bean implementing PluginInfo: setters fill the fields, getters return them unchanged,
 * and the flag and category checks are derived from them. A new instance counts as enabled by
 * default and, with no category set, as a miscellaneous plugin. isDisabledByDefault is the
 * negation of the enabled flag, so the two never disagree.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

public class PluginInfoImpl implements PluginInfo {

  private static final long serialVersionUID = 1L;

  private String jarName;
  private String className;
  private String id;
  private String name;
  private String description;
  private boolean htmlDescription;
  private String author;
  private String website;
  private String supportedVersions;
  private String testedVersions;
  /**
   * True until setEnabledByDefault says otherwise, so a plugin that never sets the flag is
   * enabled.
   */
  private boolean enabledByDefault = true;
  private boolean corePlugin;
  /**
   * One of the PluginCategory items or null; it is compared by id, so another Item with the id
   * "server" still counts as a server plugin.
   */
  private Item category;

  public String getJarName() {
    return jarName;
  }

  public void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public void setHtmlDescription(boolean htmlDescription) {
    this.htmlDescription = htmlDescription;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public String getSupportedVersions() {
    return supportedVersions;
  }

  public void setSupportedVersions(String supportedVersions) {
    this.supportedVersions = supportedVersions;
  }

  public String getTestedVersions() {
    return testedVersions;
  }

  public void setTestedVersions(String testedVersions) {
    this.testedVersions = testedVersions;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }

  public boolean isDisabledByDefault() {
    return !enabledByDefault;
  }

  public void setEnabledByDefault(boolean enabledByDefault) {
    this.enabledByDefault = enabledByDefault;
  }

  public boolean isCorePlugin() {
    return corePlugin;
  }

  public void setCorePlugin(boolean corePlugin) {
    this.corePlugin = corePlugin;
  }

  public Item getCategory() {
    return category;
  }

  public void setCategory(Item category) {
    this.category = category;
  }

  public boolean isFrameworkPlugin() {
    // The constant is the receiver, so a null category simply yields false.
    return PluginCategory.FRAMEWORK.equals(category);
  }

  public boolean isServerPlugin() {
    return PluginCategory.SERVER.equals(category);
  }

  /**
   * A plugin without a known category is listed with the miscellaneous ones.
   */
  public boolean isMiscellaneousPlugin() {
    // Example: category MISC, null, or an unknown id such as "tool" makes both checks false, so
    // this returns true.
    return !isFrameworkPlugin() && !isServerPlugin();
  }

  @Override
  public String toString() {
    // Shown as the id plus the jar, e.g. "foo (foo.jar)"; a null field prints as "null".
    return id + " (" + jarName + ")";
  }

}

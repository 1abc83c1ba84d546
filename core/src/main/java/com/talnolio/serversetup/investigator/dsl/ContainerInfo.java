package com.talnolio.serversetup.investigator.dsl;

import java.io.File;

/**
 * A server installation found on disk: its kind, its root folder and, when the installation names
 * it, its version.
 */
public class ContainerInfo {

  private final ContainerType type;
  private final File root;
  private final String version;

  public ContainerInfo(ContainerType type, File root, String version) {
    this.type = type;
    this.root = root;
    this.version = version;
  }

  public ContainerType getType() {
    return type;
  }

  public File getRoot() {
    return root;
  }

  /**
   * Null when the installation does not tell.
   */
  public String getVersion() {
    return version;
  }

  /**
   * The name shown to the user, e.g. "Tomcat 9.0.85".
   */
  @Override
  public String toString() {
    return version == null ? type.getDisplayName() : type.getDisplayName() + " " + version;
  }

}

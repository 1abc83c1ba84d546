package com.talnolio.jrebel.remoting.io;

/** A local file (or, for a delete, only a remote path) and where it lives on the server. */
public class RebelFile {

  /** Resource types of the remote protocol. */
  public static final String CLASSPATH = "classpath";
  public static final String WEB = "web";

  private final Source source;
  private final String remotePath;
  private final String resourceType;

  public RebelFile(Source source, String remotePath, String resourceType) {
    this.source = source;
    this.remotePath = remotePath;
    this.resourceType = resourceType;
  }

  /** Null for a file that exists only on the server. */
  public Source getSource() {
    return source;
  }

  /** Relative to the server's classpath or web root, without a leading '/'. */
  public String getRemotePath() {
    return remotePath;
  }

  public String getResourceType() {
    return resourceType;
  }

  @Override
  public String toString() {
    return resourceType + ":" + remotePath;
  }
}

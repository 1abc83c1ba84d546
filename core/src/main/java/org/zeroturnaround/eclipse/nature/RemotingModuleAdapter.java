package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;

/**
 * What the remote server support plug-in does for the core; it sets the instance when it starts.
 */
public abstract class RemotingModuleAdapter {

  private static volatile RemotingModuleAdapter instance;

  public static void setInstance(RemotingModuleAdapter adapter) {
    instance = adapter;
  }

  /** Null until the remote server support plug-in started. */
  public static RemotingModuleAdapter getInstance() {
    return instance;
  }

  public abstract void handleRemotingConsoleOpen();

  public abstract void handleDisableRemotingOnProject(IProject project);
}

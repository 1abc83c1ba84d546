package org.zeroturnaround.eclipse.nature;

import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * Remote server support for projects, contributed by its plug-in to the extension point
 * {@value #EXTENSION_ID}.
 */
public interface IRebelRemotingProvider {

  String EXTENSION_ID = "org.zeroturnaround.eclipse.remotingProvider";

  /** Told where rebel-remote.xml was saved. */
  interface SaveListener {
    void onSuccess(IPath path);
  }

  boolean isRemotingProject(IProject project);

  URL getRemoteUrl(IProject project);

  URL[] getRemoteUrls(IProject project);

  /** Menu actions for a project: enable remote server support, synchronize. */
  IObjectActionDelegate[] getProjectMenuItemDelegates();
}

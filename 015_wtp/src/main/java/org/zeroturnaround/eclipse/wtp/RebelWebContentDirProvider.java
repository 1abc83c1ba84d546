/*
 * Finds a project's web content folder on disk. It scans the server modules mapped to the project
 * and returns the location of the first resource folder of the first web module that has one.
 */
package org.zeroturnaround.eclipse.wtp;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jst.server.core.IWebModule;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.zeroturnaround.eclipse.IRebelWebContentDirProvider;

public class RebelWebContentDirProvider implements IRebelWebContentDirProvider {

  public IPath getWebContentDir(IProject project) {
    IModule[] modules = ServerUtil.getModules(project);
    // Null from the module lookup means no result, the same as finding no web module.
    if (modules == null) {
      return null;
    }
    for (int i = 0; i < modules.length; i++) {
      // Only modules of type jst.web are considered; all other module types are skipped.
      if ("jst.web".equals(modules[i].getModuleType().getId())) { //$NON-NLS-1$
        IWebModule webModule = (IWebModule) modules[i].loadAdapter(
            IWebModule.class, null);
        IContainer[] resources = webModule.getResourceFolders();
        // A web module with no resource folders, or whose first folder has no file-system
        // location, is skipped, and the scan moves on to the next module.
        if (resources != null && resources.length > 0 && resources[0].getLocation() != null) {
          return resources[0].getLocation();
        }
      }
    }
    return null;
  }

}

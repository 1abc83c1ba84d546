/*
 * Feeds rebel.xml generation for projects that are deployed through WTP server modules of the
 * utility, web or EJB type. For each such module it reads the module's Java output folders, either
 * to decide whether any exists or to turn each existing one into a classpath entry. For web
 * modules it maps the project's virtual component resources to web entries, with context paths
 * taken from each resource's runtime path. Linked subfolders get entries of their own. Modules and
 * folders are found through ServerUtil and module adapters, and folders that do not exist are
 * skipped.
 */
package org.zeroturnaround.eclipse.wtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.server.core.IEJBModule;
import org.eclipse.jst.server.core.IJ2EEModule;
import org.eclipse.jst.server.core.IUtilityModule;
import org.eclipse.jst.server.core.IWebModule;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.eclipse.wst.common.componentcore.resources.IVirtualResource;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerUtil;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlContributor;
import org.zeroturnaround.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.eclipse.actions.extension.RebelWebEntry;

public class NewRebelXmlContributor implements IRebelXmlContributor {

  /**
   * Module type ids this contributor handles. Modules of any other type are ignored by every
   * method here.
   */
  private static final List<String> KNOWN_JAVA_MODULE_IDS = Arrays.asList("jst.utility", "jst.web", "jst.ejb");

  @Override
  public boolean isHandlingDefaultClassPathEntries(IProject project) {
    // Returns true as soon as one module of a known type has an existing Java output folder. It
    // returns false when getModules returns null or when no module qualifies.
    IModule[] modules = ServerUtil.getModules(project);
    if (modules != null) {
      for (IModule module : modules) {
        if (KNOWN_JAVA_MODULE_IDS.contains(module.getModuleType().getId())) {
          if (checkAdapter(module)) {
            return true;
          }
        }
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * Utility modules first try IUtilityModule and fall back to the generic IJ2EEModule adapter when
   * that fails. Web and EJB modules load their own adapter types, which are assigned to
   * IJ2EEModule. If no adapter loads, the result is false.
   */
  private boolean checkAdapter(IModule module) {
    String moduleTypeId = module.getModuleType().getId();
    IJ2EEModule adapter = null;
    if ("jst.utility".equals(moduleTypeId)) {
      IUtilityModule utilityAdapter = (IUtilityModule) module.loadAdapter(IUtilityModule.class, null);
      if (utilityAdapter != null) {
        IContainer[] javaOutputFolders = utilityAdapter.getJavaOutputFolders();
        return anyExist(javaOutputFolders);
      } else {
        adapter = (IJ2EEModule) module.loadAdapter(IJ2EEModule.class, null);
      }
    } else if ("jst.web".equals(moduleTypeId)) {
      adapter = (IWebModule) module.loadAdapter(IWebModule.class, null);
    } else if ("jst.ejb".equals(moduleTypeId)) {
      adapter = (IEJBModule) module.loadAdapter(IEJBModule.class, null);
    }

    if (adapter != null) {
      IContainer[] javaOutputFolders = adapter.getJavaOutputFolders();
      return anyExist(javaOutputFolders);
    }
    return false;
  }

  /**
   * Returns false for a null array, an empty array, or one in which no folder exists on disk.
   */
  protected boolean anyExist(IContainer[] javaOutputFolders) {
    if (javaOutputFolders != null) {
      for (IContainer outputFolder : javaOutputFolders) {
        if (outputFolder.exists()) {
          return true;
        }
      }
    } else {
      return false;
    }
    return false;
  }

  @Override
  public List<RebelClasspathEntry> getClasspathEntries(IProject project) {
    IModule[] modules = ServerUtil.getModules(project);
    if (modules == null) {
      return Collections.emptyList();
    }
    List<RebelClasspathEntry> entries = new ArrayList<RebelClasspathEntry>();
    for (IModule module : modules) {
      if ("jst.utility".equals(module.getModuleType().getId())) {
        IUtilityModule javaModule = (IUtilityModule) module.loadAdapter(IUtilityModule.class, null);
        if (javaModule != null) {
          addClasspathEntries(entries, javaModule.getJavaOutputFolders());
        } else {
          addClasspathEntries(entries, (IJ2EEModule) module.loadAdapter(IJ2EEModule.class, null));
        }
      }

      if ("jst.web".equals(module.getModuleType().getId())) {
        addClasspathEntries(entries, (IWebModule) module.loadAdapter(IWebModule.class, null));
      }

      if ("jst.ejb".equals(module.getModuleType().getId())) {
        addClasspathEntries(entries, (IEJBModule) module.loadAdapter(IEJBModule.class, null));
      }
    }

    return entries;
  }

  private void addClasspathEntries(List<RebelClasspathEntry> entries, IJ2EEModule module) {
    if (module != null) {
      IContainer[] javaOutputFolders = module.getJavaOutputFolders();
      addClasspathEntries(entries, javaOutputFolders);
    }
  }

  /**
   * Adds the file-system location of each output folder that exists. Folders that do not exist
   * produce no entry.
   */
  private void addClasspathEntries(List<RebelClasspathEntry> entries, IContainer[] javaOutputFolders) {
    for (IContainer outputFolder : javaOutputFolders) {
      if (outputFolder.exists()) {
        entries.add(new RebelClasspathEntry(outputFolder.getLocation()));
      }
    }
  }

  @Override
  public List<RebelWebEntry> getWebPathEntries(IProject project) {
    IModule[] modules = ServerUtil.getModules(project);
    if (modules == null) {
      return Collections.emptyList();
    }
    List<RebelWebEntry> webEntries = new ArrayList<RebelWebEntry>();
    for (IModule module : modules) {
      if ("jst.web".equals(module.getModuleType().getId())) {
        IVirtualComponent component = ComponentCore.createComponent(project);
        IVirtualFolder rootFolder = component.getRootFolder();
        if (!rootFolder.exists() || !rootFolder.getUnderlyingResource().exists()) {
          // This break leaves the module loop entirely. When the component root is missing, no web
          // entries are produced for any later module either.
          break;
        }
        // This path is later used to tell the main web root apart from other folders that are also
        // deployed at "/".
        IPath mainRootFolderPath = rootFolder.getUnderlyingResource().getProjectRelativePath();
        // Guards against handling the same virtual resource twice within this module's pass.
        Set<IVirtualResource> seenResource = new HashSet<IVirtualResource>();
        IVirtualResource[] vResources = ComponentCore.createResources(project);
        for (IVirtualResource vResource : vResources) {
          if (!vResource.exists() || seenResource.contains(vResource)) {
            continue;
          }
          seenResource.add(vResource);
          if (new Path("/WEB-INF/classes").equals(vResource.getRuntimePath())) {
            // the classes folder is not added as a web entry
            continue;
          }
          IResource[] uResources = vResource.getUnderlyingResources();
          for (IResource uResource : uResources) {
            if (uResource.exists()) {
              RebelWebEntry webEntry = new RebelWebEntry(uResource.getLocation());
              webEntry.contextPath(vResource.getRuntimePath().toPortableString());
              // For example, with WebContent as the main root and src/main/webapp also deployed at
              // "/", only the src/main/webapp entry gets excludes("/").
              if ("/".equals(webEntry.getContextPath()) && !uResource.getProjectRelativePath().equals(mainRootFolderPath)) {
                // the main root is still the /, must be excluded here
                webEntry.excludes("/");
              }
              webEntries.add(webEntry);

              // Linked subfolders under this resource are added as entries of their own. Any
              // exception during the walk is swallowed, so the entry already added stays and some
              // sub-entries may be missing.
              try {
                final IPath projRelPath = uResource.getProjectRelativePath();
                IFolder folder = project.getFolder(projRelPath);
                if (folder != null && folder.exists()) {
                  folder.accept(new IResourceVisitor() {

                    @Override
                    public boolean visit(IResource res) throws CoreException {
                      if (res.getType() != IResource.FOLDER) {
                        // nothing interesting
                      } else if (res.isLinked()) {
                        // Example: projRelPath WebContent with a linked folder at
                        // WebContent/shared/lib and runtime path "/" gives the context path
                        // "/shared/lib". Returning false keeps the walk out of the linked folder,
                        // while ordinary folders return true and are descended into.
                        if (projRelPath.isPrefixOf(res.getProjectRelativePath())) {
                          RebelWebEntry subEntry = new RebelWebEntry(res.getLocation());
                          IPath relPath = res.getProjectRelativePath().makeRelativeTo(projRelPath);
                          subEntry.contextPath(vResource.getRuntimePath().append(relPath).toPortableString());
                          webEntries.add(subEntry);
                        }
                        return false;
                      }
                      return true;
                    }
                  });
                }
              } catch (Exception e) {
                // ignore
              }
            }
          }
        }
      }
    }
    return webEntries;
  }

}

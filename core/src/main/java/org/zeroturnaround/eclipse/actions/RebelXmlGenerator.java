/*
 * Builds a project's rebel.xml from what other bundles contribute and from the project's Java
 * setup. findBestSourceFolderForRebelXml picks where the file goes. generateWithBuildTool gives
 * contributed build-tool generators the first chance to write it, and generateXml otherwise
 * assembles it from getClasspathLocations and getWebEntries. Each extension point is read again
 * through Hooks on every call, so contributions are not kept between calls. Workspace paths become
 * file-system locations before they are written, and every attribute value is XML-escaped.
 */
package org.zeroturnaround.eclipse.actions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.IRebelWebContentDirProvider;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlContributor;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator.ExternalGenerationResult;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator.GenerationResult;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.eclipse.actions.extension.RebelWebEntry;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * A project's rebel.xml: where it goes and what it holds. It names the folders the running
 * application is to load changed classes and web resources from: the project's Java output folders
 * (or the contributors' classpath folders when one of them handles those), the contributors' web
 * folders, or else the web content folder a provider knows, served at "/".
 */
public class RebelXmlGenerator {

  public static final String REBEL_XML = "rebel.xml";

  /** Project property with the path a project's content is deployed from (set for EAR projects). */
  public static final QualifiedName DEPLOYMENT_PATH_QUALIFIER = new QualifiedName(RebelPlugin.PLUGIN_ID, "deploymentPath");

  private static final Log log = Log.getInstance(RebelXmlGenerator.class);
  private static final IPath DEFAULT_RESOURCES = new Path("src/main/resources");

  private final IProject project;

  private RebelXmlGenerator(IProject project) {
    this.project = project;
  }

  public static RebelXmlGenerator forProject(IProject project) {
    return new RebelXmlGenerator(project);
  }

  /** The project of the first selected element, or null. */
  public static IProject getProjectFromSelection(ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      Object first = ((IStructuredSelection) selection).getFirstElement();
      if (first instanceof IProject) {
        return (IProject) first;
      }
      // An adaptable element, such as a Java element, is asked for its project; any other kind of
      // selection gives null.
      if (first instanceof IAdaptable) {
        return ((IAdaptable) first).getAdapter(IProject.class);
      }
    }
    return null;
  }

  public IProject getProject() {
    return project;
  }

  /**
   * A source folder that already holds rebel.xml; else the folder a locator (Maven, Gradle) names;
   * else src/main/resources or the first source folder. Null when the project is not a Java
   * project or has no source folder.
   */
  public IContainer findBestSourceFolderForRebelXml() {
    List<IContainer> sourceFolders = getSourceFolders();
    // A folder that already holds rebel.xml wins over every other rule, and this check comes
    // before the Java-project test.
    for (IContainer folder : sourceFolders) {
      if (folder.getFile(new Path(REBEL_XML)).exists()) {
        return folder;
      }
    }
    if (!ProjectHelper.isJavaProject(project)) {
      return null;
    }
    for (IRebelXmlLocator locator : Hooks.getHookList(IRebelXmlLocator.class, IRebelXmlLocator.EXTENSION_ID)) {
      IPath location = locator.getRebelXmlLocation(new EclipseIdeProject(project));
      if (location != null) {
        // The first locator that returns a path decides: an empty path means the project root
        // itself, otherwise the path is taken relative to the project.
        return location.isEmpty() ? project : project.getFolder(location);
      }
    }
    for (IContainer folder : sourceFolders) {
      if (DEFAULT_RESOURCES.equals(folder.getProjectRelativePath())) {
        return folder;
      }
    }
    // Example: with src/main/java and src/main/resources, the loop above picks the second; with
    // only src/main/java, that folder is returned here.
    return sourceFolders.isEmpty() ? null : sourceFolders.get(0);
  }

  /** Lets the first build tool that can write rebel.xml into the folder; true when one did. */
  boolean generateWithBuildTool(IContainer folder) {
    for (IRebelXmlGenerator generator : Hooks.getHookList(IRebelXmlGenerator.class, IRebelXmlGenerator.EXTENSION_ID)) {
      // A generator is asked only when it says it can handle the project. A result other than OK
      // falls through to the next generator, and false lets the caller write the file itself.
      if (generator.canGenerate(project)) {
        GenerationResult result = generator.generate(project, folder.getLocation().toFile());
        log.info("rebel.xml of {} by {}", project.getName(), result);
        if (result.getResult() == ExternalGenerationResult.OK) {
          return true;
        }
      }
    }
    return false;
  }

  /** The rebel.xml content (UTF-8). */
  public byte[] generateXml() {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n  <classpath>\n");
    for (IPath dir : getClasspathLocations()) {
      xml.append("    <dir name=\"").append(escape(dir.toOSString())).append("\"/>\n");
    }
    xml.append("  </classpath>\n");
    List<RebelWebEntry> webEntries = getWebEntries();
    // The web element is left out when there are no web entries, while the classpath element is
    // written even when it is empty.
    if (!webEntries.isEmpty()) {
      xml.append("  <web>\n");
      for (RebelWebEntry entry : webEntries) {
        xml.append("    <link target=\"").append(escape(entry.getContextPath())).append("\">\n");
        xml.append("      <dir name=\"").append(escape(entry.getLocation().toOSString())).append('"');
        // A directory with no excludes is written as a self-closing element; otherwise each
        // exclude becomes a nested element.
        if (entry.getExcludes().isEmpty()) {
          xml.append("/>\n");
        } else {
          xml.append(">\n");
          for (String exclude : entry.getExcludes()) {
            xml.append("        <exclude name=\"").append(escape(exclude)).append("\"/>\n");
          }
          xml.append("      </dir>\n");
        }
        xml.append("    </link>\n");
      }
      xml.append("  </web>\n");
    }
    xml.append("</application>\n");
    return xml.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** File-system locations of the class folders, without repeats. */
  List<IPath> getClasspathLocations() {
    List<IRebelXmlContributor> contributors = getContributors();
    // LinkedHashSet keeps the first-seen order and drops repeats, so an output folder that a
    // contributor also lists appears once, at its first position.
    Set<IPath> dirs = new LinkedHashSet<IPath>();
    boolean handled = false;
    for (IRebelXmlContributor contributor : contributors) {
      // The |= still asks every contributor after one has answered true; if any of them handles
      // the default entries, the Java output folders are skipped.
      handled |= contributor.isHandlingDefaultClassPathEntries(project);
    }
    if (!handled) {
      dirs.addAll(getJavaOutputLocations());
    }
    for (IRebelXmlContributor contributor : contributors) {
      for (RebelClasspathEntry entry : contributor.getClasspathEntries(project)) {
        dirs.add(entry.getLocation());
      }
    }
    return new ArrayList<IPath>(dirs);
  }

  List<RebelWebEntry> getWebEntries() {
    List<RebelWebEntry> entries = new ArrayList<RebelWebEntry>();
    for (IRebelXmlContributor contributor : getContributors()) {
      entries.addAll(contributor.getWebPathEntries(project));
    }
    // Providers are consulted only when no contributor gave a web entry, and the first provider
    // that returns a folder supplies the single entry.
    if (entries.isEmpty()) {
      for (IRebelWebContentDirProvider provider : Hooks.getHookList(IRebelWebContentDirProvider.class, IRebelWebContentDirProvider.EXTENSION_ID)) {
        IPath dir = provider.getWebContentDir(project);
        if (dir != null) {
          entries.add(new RebelWebEntry(dir));
          break;
        }
      }
    }
    return entries;
  }

  private List<IRebelXmlContributor> getContributors() {
    return Hooks.getHookList(IRebelXmlContributor.class, IRebelXmlContributor.EXTENSION_ID);
  }

  /** The default output folder, then the source folders' own output folders. */
  private List<IPath> getJavaOutputLocations() {
    Set<IPath> outputs = new LinkedHashSet<IPath>();
    if (ProjectHelper.isJavaProject(project)) {
      try {
        // If reading fails, the empty set assigned above stays, so no output folders are listed
        // and the error is only logged.
        outputs = ProjectHelper.getOutputFolders(JavaCore.create(project));
      } catch (CoreException e) {
        log.error("Could not read the output folders of {}", project.getName(), e);
      }
    }
    List<IPath> locations = new ArrayList<IPath>();
    for (IPath output : outputs) {
      IPath location = toContainer(output).getLocation();
      // Outputs with no local file-system location are skipped.
      if (location != null) {
        locations.add(location);
      }
    }
    return locations;
  }

  private List<IContainer> getSourceFolders() {
    List<IContainer> folders = new ArrayList<IContainer>();
    for (IPath path : ProjectHelper.findClasspathFileFolders(project, REBEL_XML, false)) {
      IContainer folder = toContainer(path);
      // Classpath folders that do not exist in the workspace are left out.
      if (folder.exists()) {
        folders.add(folder);
      }
    }
    return folders;
  }

  private IContainer toContainer(IPath workspacePath) {
    IWorkspaceRoot root = project.getWorkspace().getRoot();
    // A one-segment path names a project, e.g. /app gives the project app, while /app/bin gives
    // the folder bin inside it.
    return workspacePath.segmentCount() == 1 ? root.getProject(workspacePath.segment(0)) : root.getFolder(workspacePath);
  }

  private static String escape(String text) {
    // The ampersand is replaced first so the entities added afterwards are not escaped twice; e.g.
    // a&<b becomes a&amp;&lt;b.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

// Stand-in for Buildship (org.eclipse.buildship.core, not served by any registry) behind the Gradle
// part's hook: a Gradle project is a project with the Gradle nature; its build is the nearest folder
// with a settings file; tasks run through the build's gradlew, else the gradle command.
package org.eclipse.buildship.core.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.buildship.core.CorePlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Version;
import org.zeroturnaround.eclipse.gradle.ext.Buildship;

public class BuildshipHook implements Buildship {

  /** A task line of "gradle tasks --all": "name" or "name - description". */
  private static final Pattern TASK_LINE = Pattern.compile("^([\\w:.-]+)( - .*)?$");

  /** The stand-in serves the version it is installed as. */
  public boolean isSupported(Version version) {
    return true;
  }

  public boolean hasGradleNature(IProject project) {
    try {
      return project.isOpen() && project.hasNature(CorePlugin.GRADLE_NATURE_ID);
    } catch (CoreException e) {
      return false;
    }
  }

  public BuildWrapper getGradleBuild(IProject project) {
    File projectDir = project.getLocation().toFile();
    for (File dir = projectDir; dir != null; dir = dir.getParentFile()) {
      if (new File(dir, "settings.gradle").isFile() || new File(dir, "settings.gradle.kts").isFile()) {
        return new GradleBuild(dir);
      }
    }
    return new GradleBuild(projectDir);
  }

  static class GradleBuild implements BuildWrapper {
    private final File rootDir;

    GradleBuild(File rootDir) {
      this.rootDir = rootDir;
    }

    /** The root project's path is "" (so its tasks are ":task"), a subproject's ":a:b". */
    public ProjectWrapper findGradleProject(IProject project) {
      String relative = rootDir.toPath().relativize(project.getLocation().toFile().toPath()).toString();
      return new GradleProject(this, project, relative.isEmpty() ? "" : ":" + relative.replace(File.separatorChar, ':'));
    }

    public String runTask(String taskName, IProgressMonitor monitor, List<String> args) throws IOException, InterruptedException {
      File wrapper = new File(rootDir, "gradlew");
      List<String> command = new ArrayList<>();
      command.add(wrapper.canExecute() ? wrapper.getPath() : "gradle");
      command.add(taskName);
      command.addAll(args);
      Process process = new ProcessBuilder(command).directory(rootDir).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      process.waitFor();
      return output;
    }

    @Override
    public String toString() {
      return "Gradle build " + rootDir;
    }
  }

  static class GradleProject implements ProjectWrapper {
    private final GradleBuild build;
    private final IProject project;
    private final String path;

    GradleProject(GradleBuild build, IProject project, String path) {
      this.build = build;
      this.project = project;
      this.path = path;
    }

    public String getProjectPath() {
      return path;
    }

    /** Runs "tasks --all"; fails when Gradle cannot be run. */
    public Set<String> getTaskNames() {
      String output;
      try {
        output = build.runTask(path + ":tasks", null, List.of("--all"));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      Set<String> names = new LinkedHashSet<>();
      for (String line : output.split("\\R")) {
        Matcher m = TASK_LINE.matcher(line);
        if (m.matches() && !line.startsWith("-")) {
          String name = m.group(1);
          names.add(name.substring(name.lastIndexOf(':') + 1));
        }
      }
      return names;
    }

    /** The Java source folders of the Eclipse project, which the import made from the build. */
    public Collection<String> getSourceDirectoryPaths() {
      List<String> paths = new ArrayList<>();
      try {
        for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
          if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
            paths.add(entry.getPath().removeFirstSegments(1).toString());
          }
        }
      } catch (CoreException e) {
        // not a Java project: no source folders
      }
      return paths;
    }

    @Override
    public String toString() {
      return "Gradle project '" + path + "' (" + project.getName() + ")";
    }
  }
}

/*
 * Learns the Gradle project name and group of an Eclipse project by running a task from a
 * generated init script, then parsing the lines it prints. Results are cached by Gradle project
 * path. A failed computation is stored as null, so the next call tries again.
 */
package org.zeroturnaround.eclipse.gradle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.gradle.ext.Buildship;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleModuleVersion {

  private static final Log log = Log.getInstance(GradleModuleVersion.class);

  private static final String GAV_TASK = "jrPrintArtifact";
  /**
   * Adds to every project a task that prints the project name and group, each on its own prefixed
   * line, which computeModuleVersion later parses.
   */
  private static final String GAV_INIT_SCRIPT = "" +
      "allprojects {\n" +
      "  task jrPrintArtifact {\n" +
      "    doFirst {\n" +
      "      println \"name: ${project.name}\"\n" +
      "      println \"group: ${project.group}\"\n" +
      "    }\n" +
      "  }\n" +
      "}";

  private static final String NAME = "name: ";
  private static final String GROUP = "group: ";

  /**
   * Keyed by the Gradle project path, not by the Eclipse project.
   */
  private static final Map<String, ModuleInfo> moduleInfoCache = new HashMap<>();

  static class ModuleInfo {

    private final String group;
    private final String name;

    ModuleInfo(String group, String name) {
      this.group = group;
      this.name = name;
    }

    public String getGroup() {
      return group;
    }

    public String getName() {
      return name;
    }
  }

  public static String getGroup(IProject project) {
    ModuleInfo moduleInfo = getOrComputeModuleVersion(project);
    if (moduleInfo == null) {
      return null;
    }
    return moduleInfo.getGroup();
  }

  public static String getName(IProject project) {
    ModuleInfo moduleInfo = getOrComputeModuleVersion(project);
    if (moduleInfo == null) {
      return null;
    }
    return moduleInfo.getName();
  }

  /**
   * Returns null when the project has no Gradle build or no matching Gradle project. Only after
   * both lookups succeed is the cache checked.
   */
  private static ModuleInfo getOrComputeModuleVersion(IProject project) {
    Buildship.BuildWrapper build = GradleBuildshipIntegration.getGradleBuild(project);

    if (build == null) {
      return null;
    }

    Buildship.ProjectWrapper gradleProject = build.findGradleProject(project);

    if (gradleProject == null) {
      return null;
    }

    String projectPath = gradleProject.getProjectPath();

    ModuleInfo moduleInfo = moduleInfoCache.get(projectPath);
    if (moduleInfo == null) {
      moduleInfo = computeModuleVersion(build, gradleProject);
      moduleInfoCache.put(projectPath, moduleInfo);
    }

    return moduleInfo;
  }

  private static ModuleInfo computeModuleVersion(Buildship.BuildWrapper build,
                                                 Buildship.ProjectWrapper project) {
    Path initScript = null;

    try {
      // The init script goes to a temporary file because Gradle takes it as a path through
      // --init-script.
      initScript = Files.createTempFile("gradle-init", "groovy");

      Files.write(initScript, GAV_INIT_SCRIPT.getBytes(StandardCharsets.UTF_8));

      String output = GradleBuildshipIntegration.runGradleTask(
          GAV_TASK,
          project,
          build,
          Arrays.asList("--init-script", initScript.toString()));

      String name = null;
      String group = null;
      // Takes the text after each prefix. For example, "group: com.example" gives "com.example". A
      // later matching line overwrites an earlier one, and a missing line leaves that field null.
      for (String line : output.split("\\r?\\n")) {
        if (line.startsWith(NAME)) {
          name = line.substring(NAME.length());
        } else if (line.startsWith(GROUP)) {
          group = line.substring(GROUP.length());
        }
      }

      return new ModuleInfo(group, name);
    } catch (Exception e) {
      log.error("Failed to get project group, id & version", e);
    } finally {
      if (initScript != null) {
        // The temporary script is always removed, and a failure to delete it is ignored.
        try { Files.deleteIfExists(initScript); } catch (IOException e1) {}
      }
    }

    return null;
  }
}

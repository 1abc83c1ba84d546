/*
 * Runs the project's generateRebel Gradle task to produce rebel.xml, or, in a dry run, just checks
 * that the task exists. generate resolves the build and project wrappers through
 * GradleBuildshipIntegration and maps each failed lookup to MISCONFIGURED. It turns any exception
 * into FAILED. A real run passes a temporary init script, copied from a classpath resource and
 * reused through a shared AtomicReference, and passes the destination directory as a project
 * property. Success is judged from the task's output text.
 */
package org.zeroturnaround.eclipse.gradle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.eclipse.gradle.ext.Buildship;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleRebelXmlGeneratorImpl {

  private static final Log log = Log.getInstance(GradleRebelXmlGeneratorImpl.class);

  private static final String JREBEL_GRADLE_TASK = "generateRebel";

  /**
   * Shared across calls so the init script is normally written once per JVM; it is written again
   * if the temp file has disappeared.
   */
  private static final AtomicReference<File> initScript = new AtomicReference<File>(null);

  static IRebelXmlGenerator.ExternalGenerationResult generate(IProject project, File destinationFolder, boolean dryRun) {
    try {
      Buildship.BuildWrapper gradleBuild = GradleBuildshipIntegration.getGradleBuild(project);
      if (gradleBuild == null) {
        log.info("GradleBuild not found for {}", project);
        return IRebelXmlGenerator.ExternalGenerationResult.MISCONFIGURED;
      }
      Buildship.ProjectWrapper gradleProject = GradleBuildshipIntegration.getGradleProject(project, gradleBuild);
      if (gradleProject == null) {
        log.info("GradleProject not found for {}", project);
        return IRebelXmlGenerator.ExternalGenerationResult.MISCONFIGURED;
      }

      log.debug("Project '{}' has Gradle nature, searching for JRebel plugin configuration. {}", project, gradleProject);
      Set<String> projectTasks = gradleProject.getTaskNames();
      if (projectTasks == null) {
        log.info("GradleProjectTasks not found for {}", project);
        return IRebelXmlGenerator.ExternalGenerationResult.MISCONFIGURED;
      }
      
      // Task presence is the only check a dry run makes, so OK from a dry run does not mean the
      // real task would succeed.
      if (projectTasks.contains(JREBEL_GRADLE_TASK)) {
        if (!dryRun) {
          
          String taskOutput = generateRebelXml(destinationFolder, gradleProject, gradleBuild);
          // The result is decided by searching the returned output for this marker, not by an exit
          // status; any other output gives FAILED.
          if (taskOutput.contains("BUILD SUCCESSFUL")) {
            return IRebelXmlGenerator.ExternalGenerationResult.OK;
          } else {
            return IRebelXmlGenerator.ExternalGenerationResult.FAILED;
          }
          
        } else {
          return IRebelXmlGenerator.ExternalGenerationResult.OK;
        }
      } else {
        log.info("JRebel Gradle Plugin not found for {}", project);
        return IRebelXmlGenerator.ExternalGenerationResult.MISSING_PLUGIN;
      }
    } catch (Exception e) {
      log.warn("Error reading project info for rebel.xml generation with Gradle:", e);
      return IRebelXmlGenerator.ExternalGenerationResult.FAILED;
    }
  }

  private static String generateRebelXml(File destDir, Buildship.ProjectWrapper project, Buildship.BuildWrapper build) throws Exception {
    List<String> args = new ArrayList<String>();
    args.add("--init-script");
    args.add(customGradleInit().getPath());
    // Gradle's -P sets a project property; the folder is appended through File.toString, e.g.
    // -Prebel.rebelXmlDirectory=/tmp/out.
    args.add("-Prebel.rebelXmlDirectory=" + destDir);

    return GradleBuildshipIntegration.runGradleTask(JREBEL_GRADLE_TASK, project, build, args);
  }

  private static File customGradleInit() throws IOException {
    File initScript = GradleRebelXmlGeneratorImpl.initScript.get();
    // A new script is written when none was recorded yet or when the recorded temp file no longer
    // exists while the JVM runs.
    if (initScript == null || !initScript.isFile()) {
      File f = File.createTempFile("jr-custom-xml-", ".groovy");
      
      try (InputStream in = getInitScript(); OutputStream out = new FileOutputStream(f)) {
        IOUtils.copyLarge(in, out);
      }
      
      // The temp file is removed when the JVM exits, not after each task run, so later runs can
      // reuse it.
      f.deleteOnExit();
      initScript = f;

      GradleRebelXmlGeneratorImpl.initScript.set(initScript);
    }
    return initScript;
  }

  private static InputStream getInitScript() {
    return GradleRebelXmlGeneratorImpl.class.getClassLoader().getResourceAsStream("/gradle_init.groovy");
  }

}

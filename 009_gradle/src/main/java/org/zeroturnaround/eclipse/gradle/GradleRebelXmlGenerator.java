/*
 * Adapts the Gradle path to the IRebelXmlGenerator extension: each entry point first checks that
 * GradleBuildshipIntegration.INSTANCE exists and, if so, delegates to GradleRebelXmlGeneratorImpl.
 * canGenerate uses a dry run, which only checks that the task is available, while generate runs
 * the real task into the destination folder and wraps the outcome in a Gradle-tagged
 * GenerationResult.
 */
package org.zeroturnaround.eclipse.gradle;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class GradleRebelXmlGenerator implements IRebelXmlGenerator {

  @Override
  public boolean canGenerate(IProject project) {
    // Not configured?
    if (GradleBuildshipIntegration.INSTANCE == null) {
      return false;
    }

    // Dry run only checks that the JRebel Gradle task is available
    if (generate(project, null, true) == ExternalGenerationResult.OK) {
      return true;
    }

    return false;
  }

  @Override
  public BuildToolSupportStatus supportStatus() {
    return new BuildToolSupportStatus(BuildTool.GRADLE, GradleBuildshipIntegration.INSTANCE != null);
  }

  @Override
  public GenerationResult generate(IProject project, File destinationFolder) {
    if (GradleBuildshipIntegration.INSTANCE == null) {
      // Not configured:
      if (hasConfigurationFile(project)) {
        return new GenerationResult(BuildTool.GRADLE, ExternalGenerationResult.UNSUPPORTED);
      }

      return new GenerationResult(BuildTool.GRADLE, ExternalGenerationResult.MISSING_CONF_FILE);
    }

    return new GenerationResult(BuildTool.GRADLE, generate(project, destinationFolder, false));
  }

  private boolean hasConfigurationFile(IProject project) {
    return project.getFile("build.gradle").exists();
  }

  private ExternalGenerationResult generate(IProject project, File destinationFolder, boolean dryRun) {
    return GradleRebelXmlGeneratorImpl.generate(project, destinationFolder, dryRun);
  }
}

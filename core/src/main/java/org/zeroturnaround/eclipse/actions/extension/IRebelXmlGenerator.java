package org.zeroturnaround.eclipse.actions.extension;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Writes a project's rebel.xml through its build tool. Contributed to the extension point
 * {@value #EXTENSION_ID}; the core generator falls back to its own rebel.xml when none succeeds.
 */
public interface IRebelXmlGenerator {

  String EXTENSION_ID = "org.zeroturnaround.eclipse.rebelXmlGenerator";

  enum ExternalGenerationResult {
    OK, FAILED, MISCONFIGURED, MISSING_PLUGIN, UNSUPPORTED, MISSING_CONF_FILE
  }

  /** A dry run: true when {@link #generate} would run the build tool for the project. */
  boolean canGenerate(IProject project);

  BuildToolSupportStatus supportStatus();

  /** Writes rebel.xml into the given folder. */
  GenerationResult generate(IProject project, File destinationFolder);

  class GenerationResult {
    private final BuildTool buildTool;
    private final ExternalGenerationResult result;

    public GenerationResult(BuildTool buildTool, ExternalGenerationResult result) {
      this.buildTool = buildTool;
      this.result = result;
    }

    public BuildTool getBuildTool() {
      return buildTool;
    }

    public ExternalGenerationResult getResult() {
      return result;
    }

    @Override
    public String toString() {
      return buildTool + ": " + result;
    }
  }

  class BuildToolSupportStatus {
    private final BuildTool buildTool;
    private final boolean supported;

    public BuildToolSupportStatus(BuildTool buildTool, boolean supported) {
      this.buildTool = buildTool;
      this.supported = supported;
    }

    public BuildTool getBuildTool() {
      return buildTool;
    }

    public boolean isSupported() {
      return supported;
    }
  }
}

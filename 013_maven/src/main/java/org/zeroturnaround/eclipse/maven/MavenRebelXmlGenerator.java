/*
 * Produces rebel.xml for an Eclipse project by running the jrebel-maven-plugin generate goal
 * through m2e's embedded Maven. Both public entry points first consult MavenIntegrationChecker,
 * then share one private generate method. canGenerate runs it as a dry run that only checks the
 * Maven nature, the m2e project facade and the plugin declaration, while the public generate runs
 * the goal for real. The outcome is an ExternalGenerationResult, which the public generate wraps
 * in a GenerationResult tagged with BuildTool.MAVEN.
 */
package org.zeroturnaround.eclipse.maven;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class MavenRebelXmlGenerator implements IRebelXmlGenerator {

    private static final Log log = Log.getInstance(MavenRebelXmlGenerator.class);
    
    /**
     * Checks whether it is possible to generate rebel.xml for a Project
     */
    public boolean canGenerate(IProject project) {
        log.info("canGenerate rebel.xml for Project {} with Maven", project);
        if (!MavenIntegrationChecker.isSupported()) return false;
        // A dry run never executes Maven, so true means nature, facade and plugin are all present;
        // MISCONFIGURED, MISSING_PLUGIN or a caught exception give false.
        if(generate(project, null, true) == ExternalGenerationResult.OK) {
          return true;
        }
        return false;
    }

    /**
     * Returns the Maven support status, based on whether the Maven plugin classes are available
     */
    public BuildToolSupportStatus supportStatus() {
      return new BuildToolSupportStatus(BuildTool.MAVEN, MavenIntegrationChecker.isSupported());
    }

    /**
     * Generates rebel.xml for a Project in the given folder.
     */
    public GenerationResult generate(IProject project, File destinationFolder) {
        log.info("generate rebel.xml for Project {} in folder {} with Maven", project, destinationFolder);
        if (!MavenIntegrationChecker.isSupported()) {
          // Without m2e, the presence of pom.xml decides between reporting Maven as unsupported
          // and reporting that the project has no Maven configuration.
          if (hasConfigurationFile(project)) {
            return new GenerationResult(BuildTool.MAVEN, ExternalGenerationResult.UNSUPPORTED);
          } else {
            return new GenerationResult(BuildTool.MAVEN, ExternalGenerationResult.MISSING_CONF_FILE);
          }
        }
        return new GenerationResult(BuildTool.MAVEN, generate(project, destinationFolder, false));
    }
    
    private boolean hasConfigurationFile(IProject javaProject) {
      IFile pomFile = javaProject.getFile("pom.xml");
      return pomFile.exists();
    }

    /**
     * Checks stop at the first failure: a missing Maven nature or facade gives MISCONFIGURED, and
     * a missing jrebel plugin gives MISSING_PLUGIN. Any exception along the way is logged and
     * reported as FAILED.
     */
    private ExternalGenerationResult generate(IProject project, File destinationFolder, boolean dryRun) {
        try {
          if(!project.hasNature("org.eclipse.m2e.core.maven2Nature")) {
            log.info("Project {} has no Maven nature", project);
            return ExternalGenerationResult.MISCONFIGURED;
          }
          IMavenProjectFacade projectFacade  = MavenPlugin.getMavenProjectRegistry().getProject(project);
          if(projectFacade == null) {
            log.info("Project {} has Maven nature, but no facade", project);
            return ExternalGenerationResult.MISCONFIGURED;
          }
          MavenProject mvnProject = projectFacade.getMavenProject(null);
          Plugin plugin = mvnProject.getPlugin("org.zeroturnaround:jrebel-maven-plugin");
          if(plugin == null) {
            log.info("Project {} has Maven nature, but no jrebel plugin", project);
            return ExternalGenerationResult.MISSING_PLUGIN;
          }
          // The dry run stops here, before destinationFolder is ever read, which is why
          // canGenerate can pass null.
          if (dryRun) {
        	  return ExternalGenerationResult.OK;
          }
          return runTarget(mvnProject, getExecutionId(plugin), destinationFolder) ? ExternalGenerationResult.OK : ExternalGenerationResult.FAILED;
        }
        catch(Exception ex) {
          log.error("Error generating rebel.xml with Maven", ex);
          return ExternalGenerationResult.FAILED;
        }
    }
    
    private String getExecutionId(Plugin plugin) {
      List<PluginExecution> execution = plugin.getExecutions();
      // Only the first declared execution is used, and Maven's default-cli id is used when there
      // is none. For example, an execution with id gen gives jrebel:generate@gen, and no
      // executions give jrebel:generate@default-cli.
      String execId = execution.isEmpty() ? "default-cli" : execution.get(0).getId();
      return new StringBuilder().append("jrebel:generate@").append(execId).toString();
    }
    
    private boolean runTarget(MavenProject mvnProject, String execId, File destinationFolder) {
      try {
        IMaven mvn = MavenPlugin.getMaven();
        IMavenExecutionContext executionContext = mvn.createExecutionContext();
        MavenExecutionRequest request = executionContext.getExecutionRequest();
        request.setInteractiveMode(false);
        request.setBaseDirectory(mvnProject.getBasedir());
        request.setPom(mvnProject.getFile());
        request.setGoals(Collections.singletonList(execId));

        // The output folder reaches the plugin as the rebel.xml.dir user property. A null folder
        // throws here and ends in false through the outer catch.
        request.getUserProperties().setProperty("rebel.xml.dir", destinationFolder.getAbsolutePath());
        request.setRecursive(false);
        request.setNoSnapshotUpdates(true);
        request.addActiveProfiles(getProjectProfiles(mvnProject));
        log.info("Running mvn execution: {}, request: {}", execId, request);
        MavenExecutionResult result;
        // Use IMavenExecutionContext.execute when available, otherwise fall back to IMaven.execute
        try {
          // A NoSuchMethodException selects the IMaven fallback; any other reflection failure
          // reaches the outer catch and returns false.
          Method execute = IMavenExecutionContext.class.getDeclaredMethod("execute", MavenExecutionRequest.class);
          result = (MavenExecutionResult)execute.invoke(executionContext, request);
        } catch (NoSuchMethodException ex) {
          result = mvn.execute(request, (IProgressMonitor)null);
        }
                
        for (Throwable t : result.getExceptions()) {
          log.error("Exception running maven target", t);
        }
        return !result.hasExceptions();
      } catch (Exception ex) {
        log.error("Error running target with Maven", ex);
        return false;
      }
    }

    private List<String> getProjectProfiles(MavenProject mvnProject) {
      // The LinkedHashSet drops profile ids repeated across the map's value lists while keeping
      // first-seen order, so lists [a, b] then [b, c] become [a, b, c].
      Set<String> profiles = new LinkedHashSet<String>();
      for (List<String> values : mvnProject.getInjectedProfileIds().values()) {
        profiles.addAll(values);
      }
      return new ArrayList<String>(profiles);
    }

}

/*
 * Decides whether an Eclipse project can produce a rebel.xml through the jrebel-maven-plugin
 * declared in its POM, and can also run that plugin. canGenerate and generate share one private
 * routine that differs only in its dry-run flag. That routine checks the project's Maven nature,
 * gets its m2e facade and loaded MavenProject, and scans the build plugins for the JRebel plugin.
 * On a real run, runTarget builds a Maven execution request for the first plugin execution, with
 * the destination folder passed as a user property.
 */
package org.zeroturnaround.eclipse.m2e;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Implementation of {@link IRebelXmlGenerator} for Maven projects.
 * Tries to generate rebel.xml files when:
 * <ul>
 * <li>JRebel maven plugin is used in the project</li>
 * <li>nature is maven</li>
 * </ul>
 */
public class MavenRebelXmlGenerator implements IRebelXmlGenerator {

    /**
     * The logger is keyed to the interface class, so its output is grouped with the other
     * generator implementations.
     */
    private static final Log log = Log.getInstance(IRebelXmlGenerator.class);

    @Override
    public boolean canGenerate(IProject project, File destinationFolder) {
        log.info("canGenerate rebel.xml for Project {} with Maven", project);
        // The dry run executes nothing: it is true only when the plugin is declared with at least
        // one execution.
        return generate(project, destinationFolder, true);
    }

    @Override
    public GenerationResult generate(IProject project, File destinationFolder) {
        log.info("generate rebel.xml for Project {} in folder {} with Maven", project, destinationFolder);
        // The boolean outcome is wrapped in a result tagged with the Maven build tool.
        return new GenerationResult(BuildTool.MAVEN, generate(project, destinationFolder, false));
    }

    /**
     * Returns false when the project has no Maven nature, has no facade, lacks the plugin, or the
     * plugin has no executions, and also after any logged exception.
     */
    private boolean generate(IProject project, File destinationFolder, boolean dryRun) {
        try {
            if (!project.hasNature("org.eclipse.m2e.core.maven2Nature")) {
                log.info("Project {} has no Maven nature", project);
                return false;
            }
            IMavenProjectFacade projectFacade = MavenPlugin.getMavenProjectRegistry().getProject(project);
            if (projectFacade == null) {
                log.info("Project {} has Maven nature, but no facade", project);
                return false;
            }
            MavenProject mvnProject = projectFacade.getMavenProject(null);
            // The search stops at the first plugin that matches both group and artifact id, so any
            // later matching declaration is never reached.
            for (Plugin plugin : mvnProject.getBuild().getPlugins()) {
                if ("org.zeroturnaround".equals(plugin.getGroupId())) {
                    if ("jrebel-maven-plugin".equals(plugin.getArtifactId())) {
                        List<PluginExecution> execution = plugin.getExecutions();
                        if (execution.isEmpty()) {
                            log.info("Found plugin but no execution: {}", plugin.toString());
                            return false;
                        }
                        if (dryRun)
                            return true;
                        // Only the first execution is used. For example, an execution with id
                        // "gen" produces the goal "jrebel:generate@gen".
                        if (runTarget(mvnProject, execution.get(0), destinationFolder)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error generating rebel.xml with Maven", e);
        }
        return false;
    }

    private boolean runTarget(MavenProject mvnProject, PluginExecution exec, File destinationFolder) {
        try {
            IMaven mvn = MavenPlugin.getMaven();
            MavenExecutionRequest request =  mvn.createExecutionRequest(null);
            // The plugin reads the output folder from the "rebel.xml.dir" user property, set here
            // to the absolute destination path.
            request.getUserProperties().setProperty("rebel.xml.dir", destinationFolder.getAbsolutePath());
            request.setPom(mvnProject.getFile());
            request.setGoals(Collections.singletonList("jrebel:generate@" + exec.getId()));
            log.debug("Execution ID : " + exec.getId());
            MavenExecutionResult result = mvn.execute(request, null);
            for (Throwable t : result.getExceptions()) {
                log.error("Exception running maven target", t);
            }
            // Success means Maven recorded no exceptions. Every recorded exception was logged just
            // above.
            return !result.hasExceptions();
        } catch (Exception ex) {
            log.error("Error running target with Maven", ex);
            return false;
        }
    }

}

// Stand-in for m2e's embedded Maven (org.eclipse.m2e.core, not served by any registry). It carries
// no Maven build runtime, so it runs no goal: the result of an execution holds, for each goal, an
// exception naming the goal and the plugin the pom gives for its prefix.
package org.eclipse.m2e.core.internal;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;

public class MavenImpl implements IMaven {

  public IMavenExecutionContext createExecutionContext() {
    return new MavenExecutionContext();
  }

  public MavenExecutionResult execute(MavenExecutionRequest request, IProgressMonitor monitor) {
    MavenExecutionResult result = new DefaultMavenExecutionResult();
    for (String goal : request.getGoals()) {
      String prefix = goal.contains(":") ? goal.substring(0, goal.indexOf(':')) : goal;
      Plugin plugin = findPlugin(request.getPom(), prefix);
      result.addException(new IllegalStateException("Goal " + goal + " was not run: plugin "
          + (plugin == null ? "with prefix " + prefix : plugin.getId()) + " is not available to this Maven"));
    }
    return result;
  }

  /** The build plugin whose artifact id gives the prefix (x-maven-plugin or maven-x-plugin). */
  private static Plugin findPlugin(File pom, String prefix) {
    if (pom == null) {
      return null;
    }
    try (Reader in = new FileReader(pom)) {
      Model model = new MavenXpp3Reader().read(in);
      if (model.getBuild() != null) {
        for (Plugin plugin : model.getBuild().getPlugins()) {
          String id = plugin.getArtifactId();
          if (id.equals(prefix + "-maven-plugin") || id.equals("maven-" + prefix + "-plugin")) {
            return plugin;
          }
        }
      }
    } catch (Exception e) {
      // the goal is reported without the plugin
    }
    return null;
  }
}

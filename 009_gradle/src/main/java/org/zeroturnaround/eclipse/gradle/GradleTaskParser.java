/*
 * Extracts the resource directories of one source set from the text output of Gradle's components
 * task.
 */
package org.zeroturnaround.eclipse.gradle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleTaskParser {

  private static final Log log = Log.getInstance(GradleTaskParser.class);

  /**
   * Lines after the header "JVM resources 'main:resources'" that begin with whitespace and
   * "srcDir: " are collected, and the first other non-empty line ends the block; e.g. "    srcDir:
   * src/main/res" yields src/main/res. Output without the success marker is only logged and is
   * still parsed.
   */
  public List<IPath> getResources(String output, String sourceSet) {
    if (!output.contains("BUILD SUCCESSFUL")) {
      log.warn("Invalid task output: {}", output);
    }

    List<IPath> resources = new ArrayList<IPath>();
    boolean parsing = false;

    String start = String.format("JVM resources '%s:resources'", sourceSet);
    Pattern resourcesPrefix = Pattern.compile("^\\s+srcDir: ");

    // Splitting on \n alone can leave a trailing \r on each line, but trim removes it from the
    // captured paths.
    String[] lines = output.split("\n");
    for (String line : lines) {
      if (line.isEmpty()) {
        continue;
      }

      if (line.startsWith(start)) {
        parsing = true;
      }
      else if (parsing && !resourcesPrefix.matcher(line).find()) {
        parsing = false;
      }
      else if (parsing) {
        String resource = resourcesPrefix.matcher(line).replaceFirst("").trim();
        resources.add(new Path(resource));
      }
    }
    return resources;
  }
}

/*
 * Finds the Buildship hook that supports the installed Buildship version, then uses it to look up
 * Gradle builds and projects and to run Gradle tasks for Eclipse projects. A caller first gets a
 * build wrapper, then the Gradle project inside it, then runs a task on that project and gets back
 * its text output. Each task runs in an Eclipse job that the calling thread waits on. The project
 * lookup and each task run are timed, and slow ones are logged as warnings.
 */
package org.zeroturnaround.eclipse.gradle;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;
import org.zeroturnaround.eclipse.Hooks;
import org.zeroturnaround.eclipse.gradle.ext.Buildship;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class GradleBuildshipIntegration {

  private static final Log log = Log.getInstance(GradleBuildshipIntegration.class);
  private static final Log consolelog = ConsoleLog.getInstance(GradleBuildshipIntegration.class);

  /**
   * Gradle build time task warn threshold, in ms.
   */
  private static final long GRADLE_BUILD_WARN_THRESHOLD = 5000;

  /**
   * Holds the result of load. Because the public INSTANCE reads this holder, load runs once, when
   * this class is initialized.
   */
  static class BuildshipHolder {
    private static final Buildship INSTANCE = load();
  }

  /**
   * The loaded hook, or null.
   */
  public static final Buildship INSTANCE = BuildshipHolder.INSTANCE;

  /**
   * Returns null when no hook was loaded or the project lacks the Gradle nature, so callers must
   * check for null before going further.
   */
  public static Buildship.BuildWrapper getGradleBuild(IProject project) {
    Buildship buildship = BuildshipHolder.INSTANCE;

    if (buildship != null && buildship.hasGradleNature(project)) {
      return buildship.getGradleBuild(project);
    }

    return null;
  }

  /**
   * Closed projects and projects without a file-system location give null without asking Gradle.
   * Otherwise the lookup is timed through measureExecution.
   */
  public static Buildship.ProjectWrapper getGradleProject(IProject project, Buildship.BuildWrapper gradleBuild)
      throws Exception {

    if (!project.isOpen() || project.getLocation() == null) {
      return null;
    }

    return measureExecution("findGradleProject", () -> gradleBuild.findGradleProject(project));
  }

  public static String runGradleTask(String task,
                                     Buildship.ProjectWrapper gradleProject,
                                     Buildship.BuildWrapper gradleBuild,
                                     List<String> args) throws Exception {
    // Qualifies the task with the Gradle project path, e.g. path ":app" and task "jrPrintArtifact"
    // give ":app:jrPrintArtifact".
    String projectAndTask = gradleProject.getProjectPath() + ":" + task;
    String taskOutput = getTaskOutput(gradleBuild, projectAndTask, args);

    log.trace("{} task output for '{}': {}", projectAndTask, gradleBuild, taskOutput);

    return taskOutput;
  }


  private static String getTaskOutput(Buildship.BuildWrapper gradleBuild,
                                      String taskName,
                                      List<String> args) throws Exception {
    AtomicReference<String> buildOutput = new AtomicReference<>();
    AtomicReference<Exception> buildError = new AtomicReference<>();

    // The job always reports OK status. Any failure is passed back through buildError so it can be
    // rethrown on the calling thread.
    Job job = new Job("JRebel gradle task: " + taskName) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        try {
          String result = measureExecution(taskName, () -> {
            return gradleBuild.runTask(taskName, monitor, args);
          });
          buildOutput.set(result);
        } catch (Exception e) {
          buildError.set(e);
        }

        return Status.OK_STATUS;
      }
    };

    // join blocks until the job ends, so both references are filled in before they are read below.
    job.schedule();
    job.join();

    if (buildError.get() != null) {
      throw buildError.get();
    }

    return buildOutput.get();
  }

  private static <T> T measureExecution(String task, Callable<T> op) throws Exception {
    long start = System.nanoTime();
    try {
      return op.call();
    } finally {
      // Converts nanoseconds to milliseconds. For example, 6,200,000,000 ns gives 6200 ms, which
      // is over the 5000 ms threshold and logs a warning, while exactly 5000 ms does not.
      long durationMs = (System.nanoTime() - start) / 1000000;
      if (durationMs > GRADLE_BUILD_WARN_THRESHOLD) {
        log.warn("OVERTIME: {} ms, task: {}", durationMs, task);
      }
    }
  }

  /**
   * Returns null when Buildship is not installed, when the version is the one rejected below, when
   * no hook supports the version, or when anything throws along the way.
   */
  private static Buildship load() {
    String versionString = PlatformInfo.getFeatureVersion("org.eclipse.buildship", null);
    if (versionString == null) {
      return null;
    }

    // This exact version is refused outright, and the user is warned on the console.
    if ("3.0.0.v20181106-1441-m".equals(versionString)) {
      warnUnsupportedVersion(versionString);
      return null;
    }

    try {
      Version version = new Version(versionString);

      // Hooks are tried in list order, and the first one whose isSupported accepts the version
      // wins.
      Iterator iterator = Hooks.getHookList(Buildship.class, Buildship.EXTENSION_ID).iterator();
      while (iterator.hasNext()) {
        Buildship buildship = (Buildship) iterator.next();
        if (buildship.isSupported(version)) {
          return buildship;
        }
      }
    } catch (Throwable t) {
      // this may throw if version string isn't x.x.x,
      // but to be on a safer side, catching Throwable
      log.error("Failed to find buildship integration for version {}", versionString, t);
    }

    return null;
  }

  private static void warnUnsupportedVersion(String versionString) {
    String msg = String.format("Version '%s' of Buildship plugin is unsupported. Please upgrade.", versionString);

    log.warn(msg);
    consolelog.warn(msg);
    // Opens the console so the user sees the warning written just above.
    ConsoleLog.open();
  }
}

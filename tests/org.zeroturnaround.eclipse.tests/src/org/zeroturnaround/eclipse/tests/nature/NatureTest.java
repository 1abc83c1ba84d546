package org.zeroturnaround.eclipse.tests.nature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.actions.RebelXmlGenerator;
import org.zeroturnaround.eclipse.gradle.GradleBuildshipIntegration;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.tests.config.ConfigCentreTest;

/** Enabling projects: nature, builder and the rebel.xml that names their folders. */
public class NatureTest {

  private final List<IProject> projects = new ArrayList<IProject>();

  @AfterEach
  public void deleteProjects() throws CoreException {
    for (IProject project : projects) {
      project.delete(true, true, null);
    }
  }

  @Test
  public void enablingAJavaProjectAddsNatureBuilderAndRebelXmlAndDisablingRemovesThem() throws Exception {
    IProject project = javaProject("plain", new String[0], "bin", "src");
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    assertTrue(ProjectHelper.isJRebelProject(project));
    assertTrue(builders(project).contains(JRebelProject.BUILDER_ID));
    assertNames(project.getFile("src/rebel.xml"), project.getFolder("bin"));

    JRebelProject.updateJRebelEnablement(project, false, null, null);
    assertFalse(project.hasNature(JRebelProject.NATURE_ID));
    assertFalse(builders(project).contains(JRebelProject.BUILDER_ID));
  }

  @Test
  public void mavenProjectGetsRebelXmlInThePomsResourceFolder() throws Exception {
    IProject project = javaProject("maven", new String[] { "org.eclipse.m2e.core.maven2Nature" }, "target/classes",
        "src/main/java", "src/main/config");
    write(project.getFile("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId>"
        + "<artifactId>maven</artifactId><version>1</version><build><outputDirectory>target/classes</outputDirectory>"
        + "<resources><resource><directory>src/main/config</directory></resource></resources><plugins><plugin>"
        + "<groupId>org.zeroturnaround</groupId><artifactId>jrebel-maven-plugin</artifactId><version>1.0</version>"
        + "</plugin></plugins></build></project>");
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    // the build tool's goal cannot run, so the rebel.xml is the IDE's own
    assertNames(project.getFile("src/main/config/rebel.xml"), project.getFolder("target/classes"));
  }

  @Test
  public void gradleProjectGetsRebelXmlInSrcMainResources() throws Exception {
    IProject project = javaProject("gradle", new String[] { "org.eclipse.buildship.core.gradleprojectnature" }, "bin",
        "src/main/java", "src/main/resources");
    write(project.getFile("build.gradle"), "apply plugin: 'java'\n");
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    assertNotNull(GradleBuildshipIntegration.INSTANCE);
    assertNames(project.getFile("src/main/resources/rebel.xml"), project.getFolder("bin"));
  }

  @Test
  public void changedClasspathRegeneratesRebelXmlThroughTheBuilder() throws Exception {
    IProject project = javaProject("rebuilt", new String[0], "bin", "src");
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    JavaCore.create(project).setOutputLocation(project.getFolder("classes").getFullPath(), null);
    ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
    assertNames(project.getFile("src/rebel.xml"), project.getFolder("classes"));
  }

  @Test
  public void closedAndNonJavaProjectsAreRefused() throws Exception {
    IProject closed = javaProject("closed", new String[0], "bin", "src");
    closed.close(null);
    assertThrows(CoreException.class, () -> JRebelProject.updateJRebelEnablement(closed, true, null, null));
    IProject plain = project("nonjava");
    assertThrows(CoreException.class, () -> JRebelProject.updateJRebelEnablement(plain, true, null));
    assertFalse(plain.hasNature(JRebelProject.NATURE_ID));
  }

  @Test
  public void existingRebelXmlInASourceFolderWins() throws Exception {
    IProject project = javaProject("existing", new String[0], "bin", "src/main/java", "src/main/resources");
    write(project.getFile("src/main/java/rebel.xml"), "<application/>");
    assertEquals(project.getFolder("src/main/java"), RebelXmlGenerator.forProject(project).findBestSourceFolderForRebelXml());
  }

  @Test
  public void projectWithoutSourceFolderIsEnabledWithoutRebelXmlAndBuilds() throws Exception {
    IProject project = javaProject("nosource", new String[0], "bin");
    JRebelProject.updateJRebelEnablement(project, true, null, null);
    project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    assertTrue(ProjectHelper.isJRebelProject(project));
    assertNull(ProjectHelper.findClasspathFile(project, "rebel.xml", true));
  }

  @Test
  public void contributorThatHandlesTheClasspathReplacesOutputFoldersAndAddsWebFolders() throws Exception {
    IProject project = javaProject("contributed", new String[0], "bin", "src");
    String xml = new String(RebelXmlGenerator.forProject(project).generateXml(), StandardCharsets.UTF_8);
    assertTrue(xml.contains("<dir name=\"" + project.getFolder("module-classes").getLocation().toOSString() + "\"/>"), xml);
    assertFalse(xml.contains(project.getFolder("bin").getLocation().toOSString()), xml);
    assertTrue(xml.contains("<link target=\"/app\">\n      <dir name=\"" + project.getFolder("WebContent").getLocation().toOSString()
        + "\">\n        <exclude name=\"WEB-INF/**\"/>"), xml);
  }

  private IProject project(String name) throws CoreException {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    project.create(null);
    project.open(null);
    projects.add(project);
    return project;
  }

  private IProject javaProject(String name, String[] natures, String output, String... sourceFolders) throws CoreException {
    IProject project = ConfigCentreTest.javaProject(name, natures, output, sourceFolders);
    projects.add(project);
    return project;
  }

  private static void write(IFile file, String text) throws CoreException {
    file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
  }

  private static List<String> builders(IProject project) throws CoreException {
    List<String> names = new ArrayList<String>();
    for (ICommand command : project.getDescription().getBuildSpec()) {
      names.add(command.getBuilderName());
    }
    return names;
  }

  private static void assertNames(IFile rebelXml, IFolder folder) throws Exception {
    assertTrue(rebelXml.exists(), rebelXml + " missing");
    String xml = new String(rebelXml.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(xml.contains("<classpath>\n    <dir name=\"" + folder.getLocation().toOSString() + "\"/>"), xml);
  }
}

package org.zeroturnaround.eclipse.tests.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.args.store.WASLibertyTextFileArgStore;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.ExternalJRebel;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.launch.VmArgsLaunchHelper;
import org.zeroturnaround.eclipse.launching.launchconfig.EnvVarDynArgsRebelLaunchConfig;
import org.zeroturnaround.eclipse.launching.launchconfig.VMArgsDynArgsRebelLaunchConfig;
import org.zeroturnaround.eclipse.nature.JRebelProject;
import org.zeroturnaround.eclipse.tests.config.ConfigCentreTest;
import org.zeroturnaround.eclipse.tests.remoting.SyncTest;

/**
 * Launches with the agent the user picked (an agent jar in a folder with a blank in its name).
 */
public class AgentLaunchTest {

  File dir;
  File agentJar;
  final IPreferenceStore prefs = RebelPlugin.getDefault().getPreferenceStore();

  @BeforeEach
  void pickAgent() throws IOException {
    dir = Files.createTempDirectory("launch").toFile();
    agentJar = jar(new File(dir, "agent dir/probe-agent.jar"), true);
    prefs.setValue(JRebel.PREF_EMBEDDED, false);
    prefs.setValue(JRebel.PREF_BETA, false);
    prefs.setValue(JRebel.PREF_JAR_PATH, agentJar.getPath());
  }

  @AfterEach
  void resetChoice() throws IOException {
    prefs.setToDefault(JRebel.PREF_EMBEDDED);
    prefs.setToDefault(JRebel.PREF_BETA);
    prefs.setToDefault(JRebel.PREF_JAR_PATH);
    SyncTest.deleteTree(dir.toPath());
  }

  @Test
  public void javaApplicationStartsWithTheAgent() throws Exception {
    File out = new File(dir, "out.txt");
    ILaunchConfigurationWorkingCopy wc = javaApplication("-Dprobe.user=yes");
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ProbeAgent.class.getName());
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, List.of(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(agentJar.getPath())).getMemento()));
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "\"" + out + "\"");
    new VmArgsLaunchHelper().setJRebelEnabled(wc, true);

    ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, null);
    long end = System.currentTimeMillis() + 60_000;
    while (!launch.isTerminated() && System.currentTimeMillis() < end) {
      if (!Display.getCurrent().readAndDispatch()) {
        Thread.sleep(50);
      }
    }

    List<String> lines = Files.readAllLines(out.toPath());
    assertEquals("premain ran", lines.get(0));
    assertTrue(lines.contains("-javaagent:" + agentJar.getPath()), lines.toString());
    assertTrue(lines.contains("-Dprobe.user=yes"), lines.toString());
  }

  @Test
  public void choiceOfAgent() throws Exception {
    assertEquals(agentJar, JRebel.getDefault().getJarFile());
    assertTrue(JRebel.isConfigured());

    File ordinary = jar(new File(dir, "ordinary.jar"), false);
    prefs.setValue(JRebel.PREF_JAR_PATH, ordinary.getPath());
    assertThrows(IllegalArgumentException.class, () -> new ExternalJRebel(ordinary));
    assertNull(JRebel.getDefault());
    assertFalse(JRebel.isConfigured());
    // a launch then fails, saying so
    CoreException e = assertThrows(CoreException.class, () -> VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${jrebel_args}"));
    assertTrue(e.getMessage().contains("No agent jar is chosen"), e.getMessage());

    prefs.setValue(JRebel.PREF_BETA, true);
    assertEquals(jarOf(JRebel.getBeta()), jarOf(JRebel.getDefault()));
    prefs.setValue(JRebel.PREF_EMBEDDED, true);
    assertEquals(jarOf(JRebel.getEmbedded()), jarOf(JRebel.getDefault()));
  }

  @Test
  public void newJavaApplicationOfAProjectEnabledForTheAgentGetsIt() throws Exception {
    IProject project = ConfigCentreTest.javaProject("launched", "src");
    try {
      JRebelProject.updateJRebelEnablement(project, true, null);
      ILaunchConfigurationWorkingCopy wc = javaApplication("-Xmx64m");
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "launched");
      ILaunchConfiguration saved = wc.doSave();
      assertTrue(new VMArgsDynArgsRebelLaunchConfig().isJRebelEnabled(saved));
      assertTrue(new VMArgsDynArgsRebelLaunchConfig().isAskToLaunchWithJRebelAllowed(saved));
      saved.delete();
    } finally {
      project.delete(true, true, null);
    }
  }

  @Test
  public void vmArgumentsGetTheAgentOnce() throws Exception {
    ILaunchConfigurationWorkingCopy wc = javaApplication("-Xmx256m \"-Dpath=a b\"");
    VMArgsDynArgsRebelLaunchConfig config = new VMArgsDynArgsRebelLaunchConfig();
    config.setJRebelEnabled(wc, true);
    config.setJRebelEnabled(wc, true);
    assertEquals("${jrebel_args} -Xmx256m \"-Dpath=a b\"", vmArgs(wc));
    assertTrue(config.isJRebelEnabled(wc));
    assertEquals("\"-javaagent:" + agentJar + "\"", VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${jrebel_args}"));

    config.setJRebelEnabled(wc, false);
    assertEquals("-Xmx256m \"-Dpath=a b\"", vmArgs(wc));
    assertFalse(config.isJRebelEnabled(wc));
  }

  @Test
  public void environmentVariableOfAUnixStartScriptGetsTheAgentUnquoted() throws Exception {
    ILaunchConfigurationWorkingCopy wc = javaApplication("");
    wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Map.of("JAVA_OPTIONS", "-Xmx256m"));
    EnvVarDynArgsRebelLaunchConfig config = new EnvVarDynArgsRebelLaunchConfig("JAVA_OPTIONS", false);
    config.setJRebelEnabled(wc, true);
    config.setJRebelEnabled(wc, true);
    assertEquals(Map.of("JAVA_OPTIONS", "${jrebel_args:plain} -Xmx256m"), wc.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Map.of()));
    List<String> env = Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getEnvironment(wc));
    assertTrue(env.contains("JAVA_OPTIONS=-javaagent:" + agentJar + " -Xmx256m"), env.toString());

    config.setJRebelEnabled(wc, false);
    assertEquals(Map.of("JAVA_OPTIONS", "-Xmx256m"), wc.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Map.of()));
  }

  @Test
  public void serverOptionsFileGetsTheChosenAgentInPlaceOfAnOlderOne() throws Exception {
    File options = new File(dir, "jvm.options");
    Files.write(options.toPath(), List.of("# ours", "-Xmx1g", "-javaagent:/old/jrebel.jar"));
    new WASLibertyTextFileArgStore(options).apply(EclipseLaunchingArgs.getJVMArgAdditions(null, null));
    new WASLibertyTextFileArgStore(options).apply(EclipseLaunchingArgs.getJVMArgAdditions(null, null));
    assertEquals(List.of("# ours", "-Xmx1g", "-javaagent:" + agentJar), Files.readAllLines(options.toPath()));
    assertTrue(JRebel.getDefault().isEnabledIn(new WASLibertyTextFileArgStore(options)));

    new WASLibertyTextFileArgStore(options).apply(EclipseLaunchingArgs.getJVMArgRemovals());
    assertEquals(List.of("# ours", "-Xmx1g"), Files.readAllLines(options.toPath()));
  }

  private static ILaunchConfigurationWorkingCopy javaApplication(String vmArgs) throws CoreException {
    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationWorkingCopy wc = manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION).newInstance(null, "probe");
    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArgs);
    return wc;
  }

  private static String vmArgs(ILaunchConfigurationWorkingCopy wc) throws CoreException {
    return wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
  }

  private static File jarOf(JRebel jrebel) {
    return jrebel == null ? null : jrebel.getJarFile();
  }

  /**
   * A jar with ProbeAgent, as an agent jar (Premain-Class) or as an ordinary jar.
   */
  private static File jar(File file, boolean agent) throws IOException {
    file.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (agent) {
      manifest.getMainAttributes().putValue("Premain-Class", ProbeAgent.class.getName());
    }
    String entry = ProbeAgent.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest); InputStream in = ProbeAgent.class.getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new JarEntry(entry));
      in.transferTo(out);
    }
    return file;
  }

}

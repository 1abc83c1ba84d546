/*
 * Exercises the embedded agent: its jar and version, the plug-ins listed from that jar, how
 * plug-in enablement is stored and reread, which jars count as a custom plug-in, and the
 * statistics it records when a JVM starts with it. useTempHome points user.home at a new temporary
 * folder before each test. restoreHome waits for queued configuration saves while user.home still
 * points there, then restores the old value and deletes the folder. As a result, what one test
 * saves is not seen by the next.
 */
package org.zeroturnaround.eclipse.tests.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.embedder.EmbeddedJRebel;
import org.zeroturnaround.eclipse.jrebel.CoreCLICalls;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.config.ConfigurationSaveQueue;
import org.zeroturnaround.eclipse.tests.remoting.SyncTest;
import org.zeroturnaround.jrebel.client.config.CustomPlugin;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;

/**
 * The embedded agent (008) and what the IDE reads from it or runs with it. Each test has its own
 * user home, so ~/.jrebel is a fresh folder.
 */
public class AgentTest {

  Path home;
  String realHome;
  /**
   * JUnit Jupiter builds a new instance for each test by default, so this lookup runs once per
   * test and before useTempHome changes user.home.
   */
  JRebel agent = JRebel.getEmbedded();

  @BeforeEach
  void useTempHome() throws Exception {
    home = Files.createTempDirectory("home");
    // System.setProperty returns the previous value, which restoreHome puts back.
    realHome = System.setProperty("user.home", home.toString());
  }

  @AfterEach
  void restoreHome() throws Exception {
    ConfigurationSaveQueue.waitForSave();
    System.setProperty("user.home", realHome);
    SyncTest.deleteTree(home);
  }

  /**
   * Keys the agent's plug-ins by id; Collectors.toMap throws IllegalStateException if two share an
   * id, failing whichever test calls this.
   */
  Map<String, PluginInfo> plugins() {
    return agent.getPluginInfos().stream().collect(Collectors.toMap(PluginInfo::getId, Function.identity()));
  }

  @Test
  public void embeddedAgentComesThroughTheExtensionPointWithItsVersion() {
    assertTrue(agent instanceof EmbeddedJRebel);
    assertTrue(agent.getJarFile().isFile());
    assertTrue(JRebel.getBeta().isBeta());
    // The pattern needs digits, a dot and digits at the start, as in 12.3 followed by anything;
    // the second argument puts the actual string into the failure message.
    assertTrue(agent.getFullVersionString().matches("\\d+\\.\\d+.*"), agent.getFullVersionString());
  }

  @Test
  public void pluginsAreListedFromTheAgentJar() {
    Map<String, PluginInfo> plugins = plugins();
    assertEquals("Mojarra (JSF)", plugins.get("mojarra_plugin").getName());
    assertTrue(plugins.get("mojarra_plugin").isFrameworkPlugin());
    assertTrue(plugins.get("liberty_cdi_plugin").isServerPlugin());
    assertFalse(plugins.get("liferay_jsp_plugin").isEnabledByDefault());
    assertTrue(plugins.get("start_recorder_plugin").isCorePlugin());
  }

  @Test
  public void enablementDiffersFromTheDefaultOnlyByChoiceAndSurvivesARestart() {
    PluginInfo spring = plugins().get("spring_plugin");
    PluginInfo liferay = plugins().get("liferay_jsp_plugin");
    JRebelConfiguration config = new JRebelConfiguration("jrebel");
    config.reinit(agent.getJarFile());
    assertFalse(config.isPluginEnabled(liferay));
    config.setPluginEnabled(spring, false);
    config.setPluginEnabled(liferay, false);
    // Only spring_plugin is stored: liferay_jsp_plugin was already off by default, as checked
    // above, so turning it off again matches the default and leaves no entry.
    assertEquals(Map.of("spring_plugin", false), config.getPluginEnablement());
    config.save();

    // A second configuration of the same name rereads what save wrote, so the disabled spring
    // plug-in survives the restart until the reset restores its default.
    JRebelConfiguration reopened = new JRebelConfiguration("jrebel");
    reopened.reinit(agent.getJarFile());
    assertFalse(reopened.isPluginEnabled(spring));
    reopened.resetPluginEnablementToDefault();
    assertTrue(reopened.isPluginEnabled(spring));
  }

  @Test
  public void aPluginJarIsAcceptedAsCustomPluginAndTheAgentJarIsNot() throws Exception {
    File pluginJar = home.resolve("mojarra_plugin.jar").toFile();
    // Copies the plug-in jar nested in the agent jar into the fresh home; Files.copy refuses an
    // existing target, which the new folder rules out.
    try (JarFile jar = new JarFile(agent.getJarFile()); InputStream in = jar.getInputStream(jar.getEntry("plugins/mojarra_plugin.jar"))) {
      Files.copy(in, pluginJar.toPath());
    }
    CustomPlugin custom = new CustomPlugin(pluginJar, true);
    assertTrue(custom.initializeFromFile());
    assertEquals("Mojarra (JSF)", custom.getLabel());
    assertFalse(new CustomPlugin(agent.getJarFile(), true).initializeFromFile());
  }

  @Test
  public void statisticsShowTheJvmStartsTheAgentRecorded() throws Exception {
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // The child JVM gets the temporary home and the agent, and -version makes it exit at once, so
    // exactly one start should be recorded.
    Process jvm = new ProcessBuilder(java, "-Duser.home=" + home, "-javaagent:" + agent.getJarPath(), "-version").redirectErrorStream(true).start();
    // Draining the merged output before waitFor keeps the child from blocking on a full pipe.
    jvm.getInputStream().readAllBytes();
    assertEquals(0, jvm.waitFor());
    String stats = CoreCLICalls.getStats(agent);
    assertTrue(stats.startsWith("JVM starts with the agent: 1 "), stats);
  }

}

package org.zeroturnaround.eclipse.jrebel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.IArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;
import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import org.zeroturnaround.jrebel.client.util.ShortFilenameUtil;
import org.zeroturnaround.util.xml.changes.ParameterChangesDto;
import org.zeroturnaround.util.xml.changes.ParameterDto;

/**
 * One agent jar and what the IDE does with it. Which agent launches use is the user's choice on the
 * Advanced tab: the embedded one (of either generation) or a jar picked from disk.
 */
public class JRebel {

  public static final String PREF_EMBEDDED = "jrebelEmbedded";
  public static final String PREF_BETA = "jrebelBeta6";
  public static final String PREF_JAR_PATH = "jrebelJarPath";

  private static JRebelLicensing embeddedLicensing;
  /** Where an agent jar may carry its reference manual. */
  static final String REFERENCE_MANUAL_ENTRY = "doc/reference-manual.html";

  protected final File jrebelJar;
  protected final boolean isGriffin;

  public JRebel(File jrebelJar, boolean isGriffin) {
    this.jrebelJar = jrebelJar;
    this.isGriffin = isGriffin;
  }

  /**
   * The agent the user chose: the embedded one of the older generation, the embedded one of the
   * newer generation, or else the jar picked from disk. Null when that choice cannot be had (no
   * embedded agent shipped, or the picked file is not an agent jar).
   */
  public static JRebel getDefault() {
    IPreferenceStore prefs = RebelPlugin.getDefault().getPreferenceStore();
    if (prefs.getBoolean(PREF_EMBEDDED)) {
      return getEmbedded();
    }
    if (prefs.getBoolean(PREF_BETA)) {
      return getBeta();
    }
    try {
      return new ExternalJRebel();
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * The embedded agent of the older generation, or null when no bundle ships it.
   */
  public static JRebel getEmbedded() {
    AgentProvider provider = AgentProvider.find(false);
    return provider == null ? null : provider.getAgent();
  }

  /**
   * The embedded agent of the newer generation, or null when no bundle ships it.
   */
  public static JRebel getBeta() {
    AgentProvider provider = AgentProvider.find(true);
    return provider == null ? null : provider.getAgent();
  }

  /**
   * Whether the chosen agent jar is there to be used.
   */
  public static boolean isConfigured() {
    JRebel jrebel = getDefault();
    return jrebel != null && jrebel.getJarFile() != null && jrebel.getJarFile().isFile();
  }

  /**
   * The licence check of the agent the IDE runs with. Its status is watched from the first call on.
   */
  public static synchronized JRebelLicensing getEmbeddedLicensing() {
    if (embeddedLicensing == null) {
      embeddedLicensing = new JRebelLicensing();
      Watcher.watch(embeddedLicensing);
      LicenseNotifier.watch();
    }
    return embeddedLicensing;
  }

  /**
   * The licence check for launches. The agent keeps one licence per machine, so it is the embedded
   * one.
   */
  public static JRebelLicensing getLicensing() {
    return getEmbeddedLicensing();
  }

  /**
   * The licence checks of the older activation view, which keeps the licence file in configuration.
   */
  public org.zeroturnaround.eclipse.jrebel.JRebelLicensing getLicensing(JRebelConfiguration configuration) {
    return new org.zeroturnaround.eclipse.jrebel.JRebelLicensing(getEmbeddedLicensing(), configuration);
  }

  public static File getUserHomeDir() {
    return JRebelCommon.getUserHomeDir();
  }

  public File getJarFile() {
    return jrebelJar;
  }

  public String getJarPath() {
    return jrebelJar == null ? null : jrebelJar.getAbsolutePath();
  }

  /**
   * A folder for files the IDE makes for launches (e.g. JVMCache's).
   */
  public static File getEclipseTempDir() {
    File dir = RebelPlugin.getDefault().getStateLocation().append("tmp").toFile();
    dir.mkdirs();
    return dir;
  }

  /**
   * The arguments that start a JVM with this agent, separated by blanks, quoted where needed.
   * 
   * @param vm the VM they are for, or null when not known
   * @param monitor unused: the agent needs nothing generated before it starts
   * @throws CoreException when the jar is gone or the agent does not run on vm
   */
  public String getJVMArgsQuotedAll(JavaVM vm, ProgressMonitor monitor) throws CoreException {
    return ArgFormatter.QUOTED.join(EclipseLaunchingArgs.getJVMArgValues(this, vm));
  }

  /**
   * Whether the arguments start the JVM with the agent.
   */
  public boolean isEnabledIn(IArgStore store) {
    return store.contains(EclipseLaunchingArgs.AGENT);
  }

  /**
   * Whether the agent runs on the VM: it needs at least the Java version its classes are compiled
   * for. A version that cannot be told counts as supported.
   */
  public boolean supports(JavaVM vm) {
    int required = getRequiredJavaVersion();
    int version = vm.getMajorVersion();
    return required <= 0 || version <= 0 || version >= required;
  }

  /**
   * Whether a boot class path jar has to be generated for the VM before it starts with the agent:
   * never, this agent works through -javaagent alone.
   */
  public boolean needsBootstrapWith(JavaVM vm) {
    return false;
  }

  /**
   * @throws CoreException always: see needsBootstrapWith
   */
  public File getBootstrapJarFile(JavaVM vm, ProgressMonitor monitor) throws CoreException {
    throw RebelPlugin.createCoreException("The agent " + getJarPath() + " needs no boot class path jar for " + vm);
  }

  /**
   * @throws CoreException always: see needsBootstrapWith
   */
  public String getBootstrapJarPath(String pathToJava) throws CoreException {
    throw RebelPlugin.createCoreException("The agent " + getJarPath() + " needs no boot class path jar for " + pathToJava);
  }

  /**
   * Adds what loads the agent into a WebSphere server.xml.
   */
  public void addAdditionalJRebelParametersForWebSphere(ParameterChangesDto changes) {
    changes.addParameterAddition(getWebSphereAgentParameter());
  }

  public void removeAdditionalJRebelParameters(ParameterChangesDto changes) {
    changes.addParameterRemoval(getWebSphereAgentParameter());
  }

  /**
   * WebSphere splits its JVM arguments at blanks, so on Windows the jar path goes in its short form.
   */
  private ParameterDto getWebSphereAgentParameter() {
    return new ParameterDto("-javaagent:" + ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(getJarPath()), null, "=");
  }

  /**
   * The class file version of the agent's Premain-Class as a Java version, or -1.
   */
  private int getRequiredJavaVersion() {
    try (JarFile jar = new JarFile(jrebelJar)) {
      String premain = jar.getManifest().getMainAttributes().getValue("Premain-Class");
      try (DataInputStream in = new DataInputStream(jar.getInputStream(jar.getJarEntry(premain.replace('.', '/') + ".class")))) {
        in.readInt();
        in.readUnsignedShort();
        return in.readUnsignedShort() - 44;
      }
    } catch (IOException | RuntimeException e) {
      return -1;
    }
  }

  public boolean isBeta() {
    return isGriffin;
  }

  /**
   * The agent's version, as its jar's manifest gives it (Implementation-Version).
   */
  public String getFullVersionString() {
    try (JarFile jar = new JarFile(jrebelJar)) {
      Manifest manifest = jar.getManifest();
      String version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
      return version == null ? "(no version)" : version;
    } catch (IOException e) {
      return "(not readable)";
    }
  }

  /**
   * The plug-ins inside the agent jar.
   */
  public Collection<PluginInfo> getPluginInfos() {
    return PluginUtil.readAllInfos(jrebelJar);
  }

  /**
   * The reference manual inside the agent jar, or null when it has none.
   */
  public URL getLocalReferenceManualUrl() {
    try (JarFile jar = new JarFile(jrebelJar)) {
      return jar.getEntry(REFERENCE_MANUAL_ENTRY) == null ? null : new URL("jar:" + jrebelJar.toURI() + "!/" + REFERENCE_MANUAL_ENTRY);
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + jrebelJar + (isGriffin ? ", griffin" : "") + "]";
  }

}

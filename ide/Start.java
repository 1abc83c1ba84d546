import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Starts the Eclipse IDE workbench from the bundles in ide/target/plugins: writes a config.ini that
 * lists every jar that is an OSGi bundle and runs the OSGi framework with it.
 * Usage: java ide/Start.java [workspace folder] [extra Eclipse arguments]
 */
public class Start {

  private static final String FRAMEWORK = "--framework";

  public static void main(String[] args) throws Exception {
    if (args.length > 0 && args[0].equals(FRAMEWORK)) {
      runFramework(Arrays.copyOfRange(args, 1, args.length));
      return;
    }
    File ide = new File("ide").getAbsoluteFile();
    File plugins = new File(ide, "target/plugins");
    File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
    if (jars == null || jars.length == 0) {
      throw new IllegalStateException("No bundles in " + plugins + ": build first (see README)");
    }
    File workspace = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("workspace").toFile();
    workspace.mkdirs();
    File configuration = new File(ide, "target/configuration");
    configuration.mkdirs();

    File osgi = null;
    List<String> bundles = new ArrayList<>();
    for (File jar : jars) {
      String name = symbolicName(jar);
      if (name == null) {
        continue;
      }
      if (name.equals("org.eclipse.osgi")) {
        osgi = jar;
        continue;
      }
      String start = "";
      if (name.equals("org.eclipse.equinox.common") || name.equals("org.apache.felix.scr")
          || name.equals("org.eclipse.equinox.event")) {
        start = "@2:start";
      } else if (name.equals("org.eclipse.core.runtime")) {
        start = "@start";
      }
      bundles.add("reference\\:file\\:" + jar.getAbsolutePath().replace("\\", "\\\\") + start);
    }
    try (PrintWriter out = new PrintWriter(new File(configuration, "config.ini"), "UTF-8")) {
      out.println("osgi.bundles=" + String.join(",\\\n ", bundles));
      out.println("osgi.bundles.defaultStartLevel=4");
      out.println("eclipse.application=org.eclipse.ui.ide.workbench");
      out.println("osgi.instance.area.default=" + workspace.getAbsolutePath().replace("\\", "\\\\"));
    }

    List<String> command = new ArrayList<>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    // The boot delegation EclipseStarter.main would set.
    command.add("-Dosgi.compatibility.bootdelegation=false");
    command.add("-cp");
    command.add(osgi.getAbsolutePath());
    command.add(new File(ide, "Start.java").getPath());
    command.add(FRAMEWORK);
    command.add("-configuration");
    command.add(configuration.getAbsolutePath());
    command.add("-data");
    command.add(workspace.getAbsolutePath());
    command.add("-consoleLog");
    command.add("-clean");
    for (int i = 1; i < args.length; i++) {
      command.add(args[i]);
    }
    System.out.println("Workspace: " + workspace.getAbsolutePath());
    // Eclipse exits with 23 when it asks to be restarted (a restart prompt), 24 to be relaunched (File > Restart)
    int exitCode;
    do {
      exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
    } while (exitCode == 23 || exitCode == 24);
    System.exit(exitCode);
  }

  /**
   * Runs the framework as EclipseStarter.main does, but stops it when the workbench exits (main
   * keeps it running), so that the bundles stop and save their preferences.
   */
  private static void runFramework(String[] args) throws Exception {
    Object exitCode = Class.forName("org.eclipse.core.runtime.adaptor.EclipseStarter")
        .getMethod("run", String[].class, Runnable.class).invoke(null, args, null);
    System.exit(exitCode instanceof Integer ? (Integer) exitCode : 0);
  }

  private static String symbolicName(File jar) throws IOException {
    try (JarFile jarFile = new JarFile(jar)) {
      if (jarFile.getManifest() == null) {
        return null;
      }
      String name = jarFile.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
      return name == null ? null : name.split(";")[0].trim();
    }
  }

}

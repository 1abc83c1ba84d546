package org.zeroturnaround.eclipse.tests.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.debug.EclipseDebuggerIntegrationConfiguration;
import org.zeroturnaround.eclipse.debug.RebelDebugPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class DebuggerIntegrationTest {

  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
  private final StaticNotifier.Listener listener = (e, params) -> events.add(new Object[] {e, params});

  @BeforeEach
  public void listen() {
    assertNotNull(RebelDebugPlugin.getDefault());
    StaticNotifier.addListener(listener);
  }

  @AfterEach
  public void stopListening() {
    StaticNotifier.removeListener(listener);
  }

  /**
   * The wrapper and the HotSwap patch are in place, and a debug launch goes through the wrapper:
   * ATTACHED, the debugger log, and a step into a call of the agent's code does not stop there,
   * unless the page's step handling is off.
   */
  @Test
  public void debugLaunchIsWrappedAndStepsPassOverAgentCode() throws Exception {
    assertSame(JRWrapper.class, Bootstrap.virtualMachineManager().getClass().getEnclosingClass());
    // the HotSwap patch defined its copy of the hot code replace manager
    assertNotNull(Class.forName("org.eclipse.jdt.internal.debug.core.hcr.RebelHotCodeReplaceManager", false, Bootstrap.class.getClassLoader()));
    Path dir = Files.createTempDirectory("debuggee");
    write(dir, "Main.java", "public class Main {\n public static void main(String[] a) {\n  Object o = org.zeroturnaround.javarebel.Hop.class;\n"
        + "  org.zeroturnaround.javarebel.Hop.run();\n  org.zeroturnaround.javarebel.Hop.run();\n }\n}");
    write(dir, "org/zeroturnaround/javarebel/Hop.java", "package org.zeroturnaround.javarebel;\npublic class Hop {\n public static void run() {\n  System.out.println();\n }\n}");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), dir.resolve("Main.java").toString(),
        dir.resolve("org/zeroturnaround/javarebel/Hop.java").toString()));

    IPreferenceStore prefs = RebelDebugPlugin.getDefault().getPreferenceStore();
    prefs.setValue("enableDebuggerLogging", true);
    File log = new File(JRebelConfiguration.getConfigurationDirectory(), EclipseDebuggerIntegrationConfiguration.DEBUGGER_LOG_FILENAME);
    long logLength = log.length();
    IBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "Main", 4, -1, -1, 0, true, null);
    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationWorkingCopy config = manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
        .newInstance(null, "debuggee");
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "Main");
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH,
        List.of(JavaRuntime.newArchiveRuntimeClasspathEntry(new org.eclipse.core.runtime.Path(dir.toString())).getMemento()));
    ILaunch[] launch = new ILaunch[1];
    try {
      // launched on the UI thread: the debug UI asks it (save before launch) while launching
      launch[0] = config.launch(ILaunchManager.DEBUG_MODE, null);
      assertTimeoutPreemptively(Duration.ofSeconds(90), () -> {
        Object[] event = events.poll(30, TimeUnit.SECONDS);
        assertNotNull(event, "no event from the wrapper");
        assertEquals(StaticNotifier.Event.ATTACHED, event[0]);
        assertTrue(((Object[]) event[1])[0] instanceof JRVirtualMachine);

        suspendedAt(launch[0], "Main:4").stepInto();
        IThread thread = suspendedAt(launch[0], "Main:5");
        prefs.setValue("stepHandlingEnabled", false);
        thread.stepInto();
        suspendedAt(launch[0], "org.zeroturnaround.javarebel.Hop:4");
      });
      assertTrue(log.length() > logLength, "debugger log not written");
    } finally {
      prefs.setToDefault("enableDebuggerLogging");
      prefs.setToDefault("stepHandlingEnabled");
      breakpoint.delete();
      if (launch[0] != null) {
        launch[0].terminate();
      }
    }
  }

  /**
   * A target that does not answer cannot be taken on: CANT_ATTACH, the target is still handed out,
   * and the error popup opens on the UI thread.
   */
  @Test
  public void targetThatCannotBeWrappedGivesCantAttachAndPopup() throws Exception {
    IPreferenceStore core = RebelPlugin.getDefault().getPreferenceStore();
    core.setValue(JRebel.PREF_EMBEDDED, false);
    core.setValue(JRebel.PREF_JAR_PATH, agentJar().getPath());
    Connection dead = new Connection() {
      public byte[] readPacket() throws IOException {
        throw new IOException("closed");
      }

      public void writePacket(byte[] pkt) throws IOException {
        throw new IOException("closed");
      }

      public void close() {
      }

      public boolean isOpen() {
        return false;
      }
    };
    VirtualMachine[] vm = new VirtualMachine[1];
    Thread connect = new Thread(() -> {
      try {
        vm[0] = Bootstrap.virtualMachineManager().createVirtualMachine(dead);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    try {
      connect.start();
      connect.join(30000);
      assertNotNull(vm[0]);
      Object[] event = events.poll(5, TimeUnit.SECONDS);
      assertEquals(StaticNotifier.Event.CANT_ATTACH, event[0]);
      assertTrue(((Object[]) event[1])[1] instanceof Throwable);

      PopupNotification errorPopup = new PopupNotification() {
        public String getTitle() {
          return "Error";
        }

        public org.eclipse.swt.widgets.Control createContentArea(org.eclipse.swt.widgets.Composite parent) {
          return null;
        }

        protected boolean isSameAs(PopupNotification other) {
          return other instanceof DynamicNotification && ((DynamicNotification) other).getLevel() == DynamicNotification.Level.ERROR;
        }
      };
      Display display = Display.getCurrent();
      long end = System.currentTimeMillis() + 20000;
      while (NotificationManager.findOpen(errorPopup) == null && System.currentTimeMillis() < end) {
        if (!display.readAndDispatch()) {
          Thread.sleep(20);
        }
      }
      PopupNotification shown = NotificationManager.findOpen(errorPopup);
      assertNotNull(shown, "no error popup");
      NotificationManager.close(shown);
    } finally {
      core.setToDefault(JRebel.PREF_EMBEDDED);
      core.setToDefault(JRebel.PREF_JAR_PATH);
    }
  }

  private static void write(Path dir, String name, String text) throws IOException {
    Files.createDirectories(dir.resolve(name).getParent());
    Files.writeString(dir.resolve(name), text);
  }

  /** Waits for a thread of the launch to be suspended at the given "type:line". */
  private static IThread suspendedAt(ILaunch launch, String location) throws Exception {
    while (true) {
      for (IThread thread : launch.getDebugTarget().getThreads()) {
        IJavaStackFrame top = (IJavaStackFrame) thread.getTopStackFrame();
        if (thread.isSuspended() && top != null && location.equals(top.getDeclaringTypeName() + ":" + top.getLineNumber())) {
          return thread;
        }
      }
      Thread.sleep(100);
    }
  }

  /** A file that passes for an agent jar, so that the agent counts as configured. */
  private static File agentJar() throws IOException {
    File jar = File.createTempFile("agent", ".jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Premain-Class", "Agent");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    jar.deleteOnExit();
    return jar;
  }

}

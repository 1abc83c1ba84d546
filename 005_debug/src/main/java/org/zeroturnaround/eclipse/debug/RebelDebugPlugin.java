/*
 * Starts the debugger-integration plugin. On bundle start it registers a listener for attach
 * events, installs the Eclipse configuration as the global Configuration and swaps the JDI
 * VirtualMachineManager held by Bootstrap for a wrapped one. If the hotswap preference is on, it
 * then replaces Eclipse's hot code replace manager with a copy generated at runtime with
 * Javassist. That copy reverses the stack frames it inspects when the thread's VM class name
 * contains "$$". Failures in either replacement are printed and do not stop the plugin from
 * starting.
 */
package org.zeroturnaround.eclipse.debug;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.internal.debug.core.hcr.JavaHotCodeReplaceManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.debug.preferences.PreferenceConstants;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The main plugin class to be used in the desktop.
 */
public class RebelDebugPlugin extends AbstractUIPlugin implements IStartup {

  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.debug";

  private static RebelDebugPlugin plugin;

  public void earlyStartup() {
    // nothing to do on early startup
  }

  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
    // The preference store is fetched after super.start, so the bundle is fully started when it is
    // read.
    final IPreferenceStore prefs = getPreferenceStore();
    initDebuggerIntegrationListener();

    Configuration.setInstance(new EclipseDebuggerIntegrationConfiguration(prefs));

    try {
      // The public accessor is called first so the wrapper wraps the instance Bootstrap holds; the
      // private static field is then overwritten so later Bootstrap callers get the wrapper.
      VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
      Field f = Bootstrap.class.getDeclaredField("fVirtualMachineManager");
      f.setAccessible(true);
      f.set(Bootstrap.class, JRWrapper.wrap(vmm));
    } catch (Throwable t) {
      t.printStackTrace();
    }
    
    try {
      // The hotswap preference is read only here, so changing it takes effect on the next start.
      if (prefs.getBoolean(PreferenceConstants.ENABLE_HOTSWAP)) {
        replaceHotCodeReplaceManager();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void replaceHotCodeReplaceManager() throws Exception {
    ClassLoader cl = JavaHotCodeReplaceManager.class.getClassLoader();
    // No parent pool, so classes resolve only through the original manager's class loader, and
    // the JDK's JDI classes (com.sun.jdi), which that loader does not serve as resources.
    ClassPool cp = new ClassPool(null);
    cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new ClassClassPath(VirtualMachineManager.class));
    cp.importPackage("java.util");
    String origName = JavaHotCodeReplaceManager.class.getName();
    String newName = replaceHotRelaceClassName(origName);
    // Copies the original class under a new name; the original class stays loaded.
    CtClass ctClass = cp.getAndRename(origName, newName);

    CtMethod m = ctClass.getDeclaredMethod("getAffectedFrame", cp.get(new String[] {"org.eclipse.jdt.internal.debug.core.model.JDIThread", "java.util.List" }));
    m.addLocalVariable("shouldReverseFrames", CtClass.booleanType);
    // $1 is the JDIThread argument; the flag is true only when the thread's VM implementation
    // class name contains "$$".
    m.insertBefore("shouldReverseFrames = $1.getUnderlyingThread().virtualMachine().getClass().getName().contains(\"$$\");");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("computeStackFrames".equals(methodName)) {
          // Copying into a new ArrayList lets the later reverse change the copy rather than the
          // list computeStackFrames returned.
          m.replace("$_ = new ArrayList($proceed($$));");
        } else if ("get".equals(methodName)) {
          // Only a get(0) on frames with the flag set reverses the list. Every get call clears the
          // flag, so at most one reversal happens per call of getAffectedFrame.
          m.replace("if ($1 == 0 && $0 == frames && shouldReverseFrames) {" + " Collections.reverse($0);" + "}" + "shouldReverseFrames = false;" + "$_ = $proceed($$);");
        }
      }
    });

    // Each nested class is renamed in the same way, the outer copy's references are pointed at it,
    // and it is loaded next to JavaHotCodeReplaceManager. Nested classes are loaded before the
    // outer copy.
    for (CtClass inner : cp.get(origName).getNestedClasses()) {
      String origInnerName = inner.getName();
      String newInnerName = replaceHotRelaceClassName(origInnerName);
      ctClass.replaceClassName(origInnerName, newInnerName);
      CtClass ctInner = cp.getAndRename(origInnerName, newInnerName);
      ctInner.replaceClassName(origName, newName);
      cp.toClass(ctInner, JavaHotCodeReplaceManager.class);
    }

    // The original manager is shut down before the copy starts, so only one manager is active.
    JavaHotCodeReplaceManager.getDefault().shutdown();

    // The generated class is unknown at compile time, so its static getDefault and its startup are
    // called through reflection.
    Class<?> c = cp.toClass(ctClass, JavaHotCodeReplaceManager.class);
    Method getDefault = c.getDeclaredMethod("getDefault");
    Method startup = c.getDeclaredMethod("startup");
    startup.invoke(getDefault.invoke(null));
  }

  /**
   * For example "...JavaHotCodeReplaceManager$1" becomes "...RebelHotCodeReplaceManager$1".
   */
  private static String replaceHotRelaceClassName(String origName) {
    return origName.replace("JavaHotCodeReplaceManager", "RebelHotCodeReplaceManager");
  }

  private void initDebuggerIntegrationListener() {
    StaticNotifier.addListener(new StaticNotifier.Listener() {

      final Log dlLog = Log.getInstance(StaticNotifier.Listener.class);

      public void onDebuggerIntegrationEvent(StaticNotifier.Event e, Object... params) {
        switch (e) {
          case CANT_ATTACH:
            if (JRebel.isConfigured()) {
              // The cause is taken only when exactly two parameters arrive and the second is a
              // Throwable; otherwise only the notification below is shown.
              Throwable ex = params != null && params.length == 2 && params[1] instanceof Throwable ? (Throwable)params[1] : null;
              if (ex != null) {
                dlLog.error("Detected exception during Debugger Integration attachment", ex);
                RebelLog.eclipseError("JRebel Debugger Integration error. The Integration has been turned off! Restart the debug session!", ex);
              }
              NotificationManager.notify(new DynamicNotification("Error", "Can't attach JRebel Debugger Integration. See the exception in the log!\nThe Integration has been turned off! Restart the debug session!", DynamicNotification.Level.ERROR));
            } else {
              dlLog.warn("JRebel is not configured");
            }
            break;
          case ATTACHED:
            dlLog.info("Debugger Integration has been attached to the debug vm, jrebel enabled=" + JRebel.isConfigured() + ". IDE isGriffin=" + (JRebel.getDefault() != null && JRebel.getDefault().isBeta()));
            // The VM is expected as the only parameter; anything else is logged as a warning,
            // showing the first parameter if there is one.
            if (params.length == 1 && params[0] instanceof JRVirtualMachine) {
              JRVirtualMachine vm = (JRVirtualMachine) params[0];
              dlLog.info("Server griffin mode is {}", vm.isGriffin());
            } else {
              dlLog.warn("JRVirtualMachine is not detected [" + (params.length > 0 ? params[0]: "") + "]");
            }
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * This method is called when the plug-in is stopped
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Cleared so that getDefault returns null once the plugin has stopped.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   */
  public static RebelDebugPlugin getDefault() {
    return plugin;
  }

  /**
   * Returns an image descriptor for the image file at the given
   * plug-in relative path
   *
   * @param path the path
   * @return the image descriptor
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }
}

/*
 * Eclipse UI plugin that installs a JRebel debugger integration when its bundle starts. start
 * records the shared instance, registers a listener that logs attach events and shows an error
 * popup when attachment fails, installs a preference-backed Configuration, and then uses
 * reflection to replace the JDI VirtualMachineManager held by Bootstrap with a wrapped one. stop
 * clears the shared instance, so getDefault returns null outside the started period.
 */
package org.zeroturnaround.eclipse.debug;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;

import org.eclipse.jdi.Bootstrap;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;

public class RebelDebugPlugin extends AbstractUIPlugin implements IStartup {

  /**
   * Required by IStartup; all setup happens in start instead.
   */
  public void earlyStartup() {

    // nothing to do yet
  }

  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.debug";

  public RebelDebugPlugin() {
  }

  private static RebelDebugPlugin plugin;

  @Override
  public void start(BundleContext context) throws Exception {

    super.start(context);
    // Assigned before anything else in start, so getDefault is non-null once the listener and
    // configuration exist.
    plugin = this;
    IPreferenceStore prefs = getPreferenceStore();

    // Redirect integration messages to the plugin log
    initDebuggerIntegrationListener();

    // Process-wide Configuration singleton whose settings are read from this plugin's preference
    // store.
    Configuration.setInstance(new EclipseDebuggerIntegrationConfiguration(prefs));

    // Replace the JDI VirtualMachineManager held by Bootstrap with the JRebel wrapper
    try {
      // Fetches the current manager so the wrapper delegates to it rather than to a fresh one.
      VirtualMachineManager vmm = Bootstrap.virtualMachineManager();

      Field f = Bootstrap.class.getDeclaredField("fVirtualMachineManager");
      f.setAccessible(true);
      f.set(Bootstrap.class, JRWrapper.wrap(vmm));
    } catch (Throwable t) {
      // Any failure here, such as the field not existing, is only printed; start still completes
      // and the unwrapped manager stays in use.
      t.printStackTrace();
    }

  }

  /**
   * This method adds DebuggerIntegration listener and redirects integration messages to the plugin log.
   */
  private void initDebuggerIntegrationListener() {

    StaticNotifier.addListener(new StaticNotifier.Listener() {

      public void onDebuggerIntegrationEvent(StaticNotifier.Event e, Object... params) {

        RebelLog log = RebelLog.getInstance("JrDebuggerListener");
        switch (e) {

          case ATTACHED:

            log.info("Debugger Integration has been attached to the debug vm, jrebel enabled=" + JRebel.isConfigured()
                + ". IDE isGriffin=" + JRebel.getDefault().isBeta());

            // ATTACHED is expected to carry exactly one JRVirtualMachine; any other shape logs a
            // warning with the first parameter, or with an empty string when there are none.
            if (params.length == 1 && params[0] instanceof JRVirtualMachine) {
              JRVirtualMachine vm = (JRVirtualMachine) params[0];
              log.info("Server griffin mode is {}", vm.isGriffin());
            } else {
              log.warn("JRVirtualMachine is not detected [" + (params.length > 0 ? params[0] : "") + ']');
            }

            break;

          case CANT_ATTACH:
            if (JRebel.isConfigured()) {
              Throwable grex = null;

              // The cause is expected as the second of exactly two parameters; for any other shape
              // nothing is logged, but the popup below is still shown.
              if (params != null && params.length == 2 && params[1] instanceof Throwable) {
                grex = (Throwable) params[1];
              }

              if (grex != null) {
                log.error("Detected exception during Debugger Integration attachment", grex);
                RebelLog.eclipseError("JRebel Debugger Integration error. The Integration has been turned off! Restart the debug session!", grex);
              }

              final PopupNotification popup = new DynamicNotification("Error",
                  "Can't attach JRebel Debugger Integration. See the exception in the log!"
                      + "\nThe Integration has been turned off! Restart the debug session!.",
                  DynamicNotification.Level.ERROR);
              // asyncExec runs the notification later on the display thread without blocking the
              // caller.
              Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {

                  NotificationManager.notify(popup);
                }
              });

            } else {
              // Without a JRebel configuration a failed attach only produces this warning and no
              // popup.
              log.warn("JRebel is not configured");
            }

            break;
          // All other events are ignored.
          default:
            break;
        }
      }
    });
  }

  @Override
  public void stop(BundleContext context) throws Exception {

    // Cleared before super.stop so getDefault stops returning this instance once shutdown begins.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   * 
   * @return the shared instance
   */
  public static RebelDebugPlugin getDefault() {

    return plugin;
  }

  /**
   * Returns an image descriptor for the image file at the given plug-in relative path.
   * 
   * @param path
   *          The relative path of the resource, relative to the plug-in.
   * @return The corresponding image descriptor or <code>null</code> if no such image could be found.
   */
  public static ImageDescriptor getImageDescriptor(String path) {

    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

}

/*
 * Activator of the plug-in: it holds the singleton instance, a shared JRebelService and one launch
 * hook tied to the debug launch manager. start installs the JRebel client adapter and then adds
 * the hook both as a launch listener and as a launch-configuration listener. stop removes both
 * listeners before clearing the singleton, so getDefault returns null after stop. The static
 * helpers build CoreExceptions and image descriptors under PLUGIN_ID and pass logging on to
 * RebelLog.
 */
package org.zeroturnaround.eclipse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.eclipse.jrebel.EclipseJRebelClientAdapter;
import org.zeroturnaround.eclipse.jrebel.events.JRebelService;
import org.zeroturnaround.eclipse.launching.RebelLaunchHook;

/**
 * Activator of the core plug-in. Its preference store holds the IDE-side settings (agent choice,
 * notifications, ...); the agent's own settings live in JRebelConfiguration.
 */
public class RebelPlugin extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse";

  /**
   * The remoting synchronisation runs through the newer implementation; the older one is kept
   * behind this switch.
   */
  public static final boolean OLD_SYNC_IMPLEMENTATION = false;

  /**
   * Set by the constructor rather than by start, so getDefault already returns the instance before
   * start has run; cleared again in stop.
   */
  private static RebelPlugin plugin;
  /**
   * Static, so a single service exists per loaded class and is kept across stop and a later start
   * of the activator.
   */
  private static final JRebelService jrebelService = new JRebelService();
  private final RebelLaunchHook launchHook = new RebelLaunchHook();

  public RebelPlugin() {
    plugin = this;
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    EclipseJRebelClientAdapter.install();
    DebugPlugin.getDefault().getLaunchManager().addLaunchListener(launchHook);
    DebugPlugin.getDefault().getLaunchManager().addLaunchConfigurationListener(launchHook);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(launchHook);
    DebugPlugin.getDefault().getLaunchManager().removeLaunchConfigurationListener(launchHook);
    plugin = null;
    super.stop(context);
  }

  public static RebelPlugin getDefault() {
    return plugin;
  }

  public static JRebelService getJRebelService() {
    return jrebelService;
  }

  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  public static CoreException createCoreException(String message) {
    return createCoreException(message, null);
  }

  /**
   * The status always has ERROR severity and this plug-in's id; cause may be null, as the
   * one-argument overload passes.
   */
  public static CoreException createCoreException(String message, Throwable cause) {
    return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
  }

  public static void log(Throwable t) {
    RebelLog.log(t);
  }

}

/*
 * Plug-in lifecycle for the config bundle that keeps a static reference to the running instance
 * and, while the bundle is started, keeps a listener registered with the JRebel service. The
 * listener raises a notification when JRebel becomes activated. start registers the listener after
 * the superclass has started.
 */
package org.zeroturnaround.eclipse.config;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.eclipse.RebelPlugin;

@SuppressWarnings("deprecation")
public class Activator extends AbstractUIPlugin {
  // The plug-in ID
  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.config";
  public static final String ICON_EDIT_PENCIL = "icons/edit_16x16.png";
  public static final String ICON_CLOSE = "icons/close_16x16.png";

  // The shared instance
  private static Activator plugin;
  private JRebelServiceChangeNotifyingListener serviceListener;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;

    serviceListener = new JRebelServiceChangeNotifyingListener();
    RebelPlugin.getJRebelService().addListener(serviceListener);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // The same listener object created in start is removed here, before the shared instance is
    // cleared and the superclass stops.
    RebelPlugin.getJRebelService().removeListener(serviceListener);
    plugin = null;
    super.stop(context);
  }

  public static Activator getDefault() {
    return plugin;
  }

}

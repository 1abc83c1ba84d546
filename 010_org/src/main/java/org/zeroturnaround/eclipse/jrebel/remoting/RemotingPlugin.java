/*
 * Plugin activator that keeps the running instance in a static field, set on start and cleared on
 * stop, and turns icon paths into image descriptors loaded from this plugin's bundle.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Represents a JRebel Remoting plugin. This class is used when plugin is started.
 */
public class RemotingPlugin extends AbstractUIPlugin {

	/**
	 * Identifies this bundle when icons are resolved in getImageDescriptor.
	 */
	public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.remoting";

	// shared instance
    private static RemotingPlugin plugin;

    // path to standard logos
    public static final String ICON_JREBEL = "/icons/jrebel_16x16.png";
    /**
     * Icon paths are relative to the bundle root and are meant to be passed to getImageDescriptor.
     */
    public static final String ICON_JREBEL_REMOTING = "/icons/zt-cloud-icon.png";
    
    public static final String ICON_DEBUG_OUTPUT = "/icons/debug.gif";
    public static final String ICON_SHOW_ON_OUTPUT = "/icons/writeout_co.gif";
    public static final String ICON_SHOW_ON_ERROR = "/icons/writeerr_co.gif";
    
    public static final String ICON_SYNC = "/icons/Sync.png";

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns null before start has run and again after stop.
     */
    public static RemotingPlugin getDefault() {
        return plugin;
    }

	/**
	 * Resolves the path inside this plugin's bundle.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(RemotingPlugin.PLUGIN_ID, path);
    }
}

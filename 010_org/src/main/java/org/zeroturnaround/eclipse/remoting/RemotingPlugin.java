/*
 * Bundle activator for the remoting plugin. start records the running instance in a static field
 * and stop clears it, so getDefault returns null before start and after stop. getImageDescriptor
 * resolves icon paths such as the ICON_ constants against this plugin's ID.
 */
package org.zeroturnaround.eclipse.remoting;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class RemotingPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.remoting";
	
	private static RemotingPlugin plugin;
	
	public static final String ICON_JREBEL = "/icons/jrebel_16x16.png";
	public static final String ICON_JREBEL_REMOTING = "/icons/zt-cloud-icon.png";
	public static final String ICON_DEBUG_OUTPUT = "/icons/debug.gif";
    public static final String ICON_SHOW_ON_OUTPUT = "/icons/writeout_co.gif";
    public static final String ICON_SHOW_ON_ERROR = "/icons/writeerr_co.gif";


	public RemotingPlugin() {
		super();
	}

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
	
	
	public static RemotingPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(final String path) {
		  // Returns null if the path does not resolve to an image in this bundle.
		  return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
}

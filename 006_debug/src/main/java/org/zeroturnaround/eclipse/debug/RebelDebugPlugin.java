/*
 * Activates the debugger integration at workbench startup and picks one of two modes from
 * preferences read once in start. With the new integration on, it installs a configuration for the
 * wrapped JDI layer and, by reflection, swaps the bootstrap's manager for a wrapped one. Otherwise
 * it registers a breakpoint listener, a debug event listener and the hot code replace manager,
 * each behind its own flag. The flags stay in fields so stop undoes what start set up.
 */
package org.zeroturnaround.eclipse.debug;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.internal.debug.core.JDIDebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zeroturnaround.eclipse.debug.preferences.PreferenceConstants;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;

/**
 * The activator class controls the plug-in life cycle
 */
public class RebelDebugPlugin extends AbstractUIPlugin implements IStartup {

  // The plug-in ID
  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.debug";

  // The shared instance
  private static RebelDebugPlugin plugin;

  /**
   * Created in start only in the old mode; null when the new integration is used.
   */
  private IJavaBreakpointListener breakpointListener;
  private IDebugEventSetListener debugEventListener;

  /**
   * Snapshots taken once in start and reused by stop, so changing these preferences later has no
   * effect until restart.
   */
  private boolean enableExpressionEvaluation;
  private boolean enableStepHandling;
  private boolean enableHotswap;
  
  private boolean useNewIntegration;

  @Override
  public void earlyStartup() {
    // do nothing, this method will cause the plugin to be started
    // at startup time
  }


  /**
   * The constructor
   */
  public RebelDebugPlugin() {
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set after super.start, so getDefault returns this instance from here until stop clears it.
    plugin = this;
    
    final IPreferenceStore prefs = getPreferenceStore();
    
    useNewIntegration = prefs.getBoolean(PreferenceConstants.USE_NEW_DEBUGGER_INTEGRATION);
    enableExpressionEvaluation = prefs.getBoolean(PreferenceConstants.ENABLE_EXPRESSION_EVAL);
    enableStepHandling = prefs.getBoolean(PreferenceConstants.ENABLE_STEP_HANDLING);
    enableHotswap = prefs.getBoolean(PreferenceConstants.ENABLE_HOTSWAP);
    
    if (useNewIntegration) {
      Configuration.setInstance(new Configuration() {
        public LoggerFactory getLoggerFactory() {
          // The log file sits in the workspace's .metadata folder, and its path is rebuilt on each
          // call.
          File logDir = new File(EnvironmentUtil.getWorkspaceLocationAsFile(), ".metadata");
          File logFile = new File(logDir, "jrebel-debugger.log");
          return new FileLoggerFactory(logFile);
        }
        
        public String ideIdentification() {
          return "Eclipse";
        }
        
        // Unlike the flags above, this preference is read from the store on each call, so a change
        // takes effect while running.
        public boolean preventSteppingToRebelCode() {
          return prefs.getBoolean(PreferenceConstants.PREVENT_STEPPING_TO_REBEL_CODE);
        }
      });
      try {
        // replace the JDI virtual machine manager with the wrapped one
        VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
        Field f = Bootstrap.class.getDeclaredField("fVirtualMachineManager");
        f.setAccessible(true);
        f.set(Bootstrap.class, JRWrapper.wrap(vmm));
      } catch (Throwable t) {
        // Any failure is printed and start carries on, leaving the unwrapped manager in place.
        t.printStackTrace();
      }
    } else {
      // Both listeners are created even when their flags are off, but each is registered only if
      // its flag is set.
      breakpointListener = new RebelBreakpointListener();
      debugEventListener = new RebelDebugEventListener();
  
      if (enableExpressionEvaluation) {
        JDIDebugPlugin.getDefault().addJavaBreakpointListener(breakpointListener);
      }
      if (enableStepHandling) {
        DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
      }
      if (enableHotswap) {
        RebelHotCodeReplaceManager.getDefault().startup();  
      }
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Cleared first, so getDefault returns null for the rest of shutdown.
    plugin = null;
    if (!useNewIntegration) {
      if (enableExpressionEvaluation) {
        JDIDebugPlugin.getDefault().removeJavaBreakpointListener(breakpointListener);
      }
      if (enableStepHandling) {
        DebugPlugin.getDefault().removeDebugEventListener(debugEventListener);
      }
      if (enableHotswap) {
        RebelHotCodeReplaceManager.getDefault().shutdown();  
      }
    }
    // The superclass is stopped only after the listeners and manager have been shut down.
    super.stop(context);
  }

  /**
   * Returns the shared instance
   *
   * @return the shared instance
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

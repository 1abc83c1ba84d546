/*
 * Wraps a WTP server and adds JRebel on/off control for it, plus a factory that picks the adaptor
 * class for a server. The factory tests the server's type id against fixed pattern groups in a set
 * order, and falls back to plugin-contributed providers when no group matches. Subclasses decide
 * how the JRebel flag is read and written. The shared updateAutomaticPublishingSetting keeps a
 * server's auto-publish value in step with that flag, backing up the user's value in a second
 * server attribute so it can be put back later.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.launch.EnvVarLaunchHelper;
import org.zeroturnaround.eclipse.notifications.DynamicNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;
import org.zeroturnaround.eclipse.wtp.containers.geronimo.GeronimoLaunchHelper;
import org.zeroturnaround.eclipse.wtp.containers.glassfish.GlassFishRebelServerAdaptor;
import org.zeroturnaround.eclipse.wtp.containers.wasliberty.WASLibertyRebelServerAdaptor;

public abstract class RebelServerAdaptor {

  /**
   * Server attribute holding the automatic publishing value; it reads as 2 when absent.
   */
  private static final String AUTO_PUBLISH_SETTING = "auto-publish-setting";

  /**
   * Backup of the user's auto-publish value from before JRebel changed it; its presence is what
   * lets the disable path restore anything.
   */
  private static final String AUTO_PUBLISH_SETTING_OLD = "jrebel.old-auto-publish-setting";

  /**
   * Null-object adaptor with no server: it always reports JRebel as off, and both setters do
   * nothing.
   */
  public static final RebelServerAdaptor NO_ADAPTOR = new RebelServerAdaptor(null) {
    @Override
    public boolean isJRebelEnabled() {
      return false;
    }
    @Override
    public void setJRebelEnabled(boolean enabled) {
    }
    @Override
    public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, 
        boolean enable) {
    }
  };
  
  protected final IServer server;

  public RebelServerAdaptor(IServer server) {
    this.server = server;
  }

  public IServer getServer() {
    return this.server;
  }

  /**
   * Returns the saved server that a working copy came from, so callers get the same server whether
   * they hold the copy or the original.
   */
  public IServer getOriginalServer() {
    return this.server.isWorkingCopy() ? ((IServerWorkingCopy) this.server).getOriginal() : this.server;
  }

  public abstract boolean isJRebelEnabled();

  public abstract void setJRebelEnabled(boolean enabled);

  public abstract void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException;

  /**
   * When JRebel is enabled, then we need to disable Automatic Publishing.
   * Otherwise, let's restore the previous settings.
   */
  public void updateAutomaticPublishingSetting(boolean jrebelEnabled) throws CoreException {
    if (jrebelEnabled) {
      // Only acts when the value is not already 1, so enabling twice does not overwrite the backup
      // with 1.
      if (ServerHelper.getAttribute(server, AUTO_PUBLISH_SETTING, 2) != 1) {
        IServerWorkingCopy wc = server.createWorkingCopy();
        // The current value must be read and backed up before it is overwritten; e.g. a value of 3
        // is saved to the backup attribute, then the setting becomes 1.
        int oldSetting = ServerHelper.getAttribute(wc, AUTO_PUBLISH_SETTING, 2);
        ServerHelper.setAttribute(wc, AUTO_PUBLISH_SETTING_OLD, oldSetting);
        ServerHelper.setAttribute(wc, AUTO_PUBLISH_SETTING, 1);
        wc.save(true, new NullProgressMonitor());
        notifyAutoPublishChanged(true);
      }
    } else {
      // Restores only when the value is still 1; if the user picked another value meanwhile, it is
      // left alone.
      if (ServerHelper.getAttribute(server, AUTO_PUBLISH_SETTING, 2) == 1) {
        IServerWorkingCopy wc = server.createWorkingCopy();
        int oldSetting = ServerHelper.getAttribute(wc, AUTO_PUBLISH_SETTING_OLD, -1);
        // With no backup (-1), a value of 1 the user set by hand is kept. Otherwise, e.g. a backup
        // of 3 is written back and the backup attribute is removed, so the next enable takes a
        // fresh backup.
        if (oldSetting > -1) {
          ServerHelper.setAttribute(wc, AUTO_PUBLISH_SETTING, oldSetting);
          ServerHelper.removeAttribute(wc, AUTO_PUBLISH_SETTING_OLD);
          wc.save(true, new NullProgressMonitor());
          notifyAutoPublishChanged(false);
        }
      }
    }
  }

  /**
   * Posts the user notification with asyncExec, so it runs later on the UI thread and the caller
   * does not wait; disabled picks the wording.
   */
  private void notifyAutoPublishChanged(final boolean disabled) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        String title = disabled ? "Automatic Publishing disabled" : "Automatic Publishing restored";
        String action = disabled ? "Disabled" : "Restored";
        String text = action + " Automatic Publishing setting for " + server.getName() + "\n"
          + "(JRebel needs Automatic Publishing to be turned off)";
        NotificationManager.notify(new DynamicNotification(title, text, DynamicNotification.Level.INFO));
      }
    });
  }

  // ---------------------------------------------------------------------------------------------
  // Adaptors
  // ---------------------------------------------------------------------------------------------

  protected static final String[] STD_ADAPTOR_SERVER_IDS = {
    "org.eclipse.jst.*",
    "org.mortbay.jetty.*",
    "org.jboss.ide.eclipse.as.*",
    "com.vmware.server.tc.*",
    "com.springsource.tcserver.*",
    "com.springsource.server.virgo",
    "org.eclipse.virgo.server.virgo",
    "com.liferay.ide.eclipse.server.tomcat.*",
    "com.liferay.studio.eclipse.server.ee.*"
  };

  protected static final String[] WEBLOGIC_ADAPTOR_SERVER_IDS = {
    "com.bea.wlw.*",
    "com.bea.weblogic1*"
  };

  protected static final String[] GLASSFISH_ADAPTOR_SERVER_IDS = {
    "com.sun.enterprise.jst.server.*",
    "org.glassfish.jst.server.*"
  };

  protected static final String[] GERONIMO_ADAPTOR_SERVER_IDS = {
    "org.apache.geronimo.server.*"
  };
  
  protected static final String[] WAS_LIBERTY_ADAPTOR_SERVER_IDS = {
    "com.ibm.ws.st.server.*"
  };
  
  
  /**
   * Returns null for a null server, when nothing matches, or when a RuntimeException occurs (that
   * exception is logged). The groups are checked in order and the first match wins. WebLogic
   * reuses the standard adaptor but passes JREBEL options through the JAVA_OPTIONS environment
   * variable, and Geronimo uses its own launch helper.
   */
  public static RebelServerAdaptor create(IServer server) {
    if (server == null) {
      return null;
    }
    try {
      if (typeIdMatches(server, STD_ADAPTOR_SERVER_IDS)) {
        return new StandardRebelServerAdaptor(server);
      }
      if (typeIdMatches(server, WEBLOGIC_ADAPTOR_SERVER_IDS)) {
        return new StandardRebelServerAdaptor(server,
          new EnvVarLaunchHelper("JAVA_OPTIONS", EnvironmentUtil.isWindows()));
      }
      if (typeIdMatches(server, GLASSFISH_ADAPTOR_SERVER_IDS)) {
        return new GlassFishRebelServerAdaptor(server);
      }
      if (typeIdMatches(server, GERONIMO_ADAPTOR_SERVER_IDS)) {
        return new StandardRebelServerAdaptor(server, new GeronimoLaunchHelper(server));
      }
      if (typeIdMatches(server, WAS_LIBERTY_ADAPTOR_SERVER_IDS)) {
        return new WASLibertyRebelServerAdaptor(server);
      }
      return RebelServerAdaptorProviders.createAdaptor(server);
    } catch (RuntimeException e) {
      RebelLog.log(e);
    }

    return null;
  }

  public static boolean typeIdMatches(IServer server, String[] typeIdPatterns) {
    for (String serverTypeId : typeIdPatterns) {
      if (typeIdMatches(server, serverTypeId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only a trailing "*" is a wildcard, meaning a prefix match; e.g. "org.eclipse.jst.*" matches
   * "org.eclipse.jst.server.tomcat" through the prefix "org.eclipse.jst.". Any other pattern must
   * equal the id exactly. A server with no type or no type id never matches.
   */
  public static boolean typeIdMatches(IServer server, String serverTypeIdPattern) {
    IServerType serverType = server.getServerType();
    if (serverType == null || serverType.getId() == null) {
      return false;
    }
    if (serverTypeIdPattern.endsWith("*")) {
      String partialId = serverTypeIdPattern.substring(0, serverTypeIdPattern.length() - 1);
      if (serverType.getId().startsWith(partialId)) {
        return true;
      }
    } else if (serverType.getId().equals(serverTypeIdPattern)) {
      return true;
    }
    return false;
  }
}

/*
 * Supplies an Eclipse-specific Configuration for a debugger integration library, reading its
 * switches from an IPreferenceStore. Logger choice and stepping behaviour are read from
 * preferences on each call. The debug-mode flag and the file logger factory are fixed once, when
 * the class loads. A logging connection controller exists only when the system property turns
 * debug mode on.
 */
package org.zeroturnaround.eclipse.debug;

import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.debug.util.log.DILog;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class EclipseDebuggerIntegrationConfiguration extends Configuration {

  final IPreferenceStore prefs;

  final RebelLog log = RebelLog.getInstance("EDIC");

  public final static String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";
  /**
   * Read once at class load; Boolean.valueOf(null) is false, so an unset property keeps debug mode
   * off.
   */
  private final static boolean DEBUG_DI = Boolean.valueOf(System.getProperty(DEBUG_DI_MODE_PROPERTY));

  private static LoggerFactory loggerFactory;
  static {
    // Built at class load even when the preference never enables it.
    File logFile = new File(JRebelConfiguration.getConfigurationDirectory(), "jrebel-eclipse-debugger.log");
    loggerFactory = new FileLoggerFactory(logFile);
  }

  public EclipseDebuggerIntegrationConfiguration(IPreferenceStore prefs) {
    this.prefs = prefs;
  }

  @Override
  public LoggerFactory getLoggerFactory() {
    // Checked on every call, so changing the preference takes effect on the next request.
    if (prefs.getBoolean("enableDebuggerLogging")) {
      log.debug("using custom loggerFactory");
      return loggerFactory;
    }
    log.debug("using parent loggerFactory");
    return super.getLoggerFactory();
  }

  public void doExternalLog(String text) {
    // Logging failures are swallowed so they never reach the caller.
    try {
      log.debug(text);
    } catch (Exception ex) {}
  }

  public long ideIdentificationAsCode() {
    return 144115188075855872L;
  }

  public String ideIdentification() {
    return "Eclipse";
  }

  public boolean preventSteppingToRebelCode() {
    return prefs.getBoolean("preventSteppingToRebelCode");
  }
  private static volatile DILog diLogger;

  public VMConnectionController getVMConnectionController() {
    // Each call in debug mode replaces the shared logger with a new one. Otherwise the shared
    // logger is cleared and null is returned.
    if (DEBUG_DI) {
      final RebelLog log = RebelLog.getInstance("DiLog");
      diLogger = new DILog(new DILog.Logger() {
        @Override
        public void dilogInfo(String msg) {
          log.info(msg);
        }

        @Override
        public void dilogError(String msg, Throwable thr) {
          log.error(msg, thr);
        }
      }, new File(JRebelCommon.getUserHomeDir(), "dilogsession.log"), false);
    } else {
      diLogger = null;
    }
    return diLogger;
  }

}

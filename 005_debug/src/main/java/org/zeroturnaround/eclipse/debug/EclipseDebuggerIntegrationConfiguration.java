/*
 * Supplies the Eclipse-specific settings the debugger integration library reads through its
 * Configuration base class, mostly by reading flags from the plugin preference store passed to the
 * constructor. Logging goes either to a shared file logger or to the parent's factory, chosen on
 * each call. A VM connection controller is produced only when a JVM system property turns on debug
 * mode.
 */
package org.zeroturnaround.eclipse.debug;

import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.zeroturnaround.eclipse.debug.preferences.PreferenceConstants;
import org.zeroturnaround.eclipse.debug.util.log.DILog;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EclipseDebuggerIntegrationConfiguration extends Configuration {

  private static final Log log = Log.getInstance(EclipseDebuggerIntegrationConfiguration.class);

  public static final String DEBUG_DI_MODE_PROPERTY = "rebel.di.debugmode";

  public static final String DEBUGGER_LOG_FILENAME = "jrebel-eclipse-debugger.log";

  /**
   * Read once at class load: Boolean.valueOf yields true only for the text "true" in any case, and
   * false when the property is unset.
   */
  private static final boolean DEBUG_DI = Boolean.valueOf(System.getProperty(DEBUG_DI_MODE_PROPERTY));
  private static LoggerFactory loggerFactory;
  private static volatile DILog diLogger;

  final IPreferenceStore prefs;

  public EclipseDebuggerIntegrationConfiguration(IPreferenceStore prefs) {
    this.prefs = prefs;
  }

  /**
   * The preference is checked on every call, but the file factory is static and created at most
   * once, so switching logging off and on again reuses the same file logger.
   */
  @Override
  public synchronized LoggerFactory getLoggerFactory() {
    if (prefs.getBoolean("enableDebuggerLogging")) {
      log.debug("using custom loggerFactory");
      if (loggerFactory == null) {
        // The file lives in the JRebel configuration directory under DEBUGGER_LOG_FILENAME.
        loggerFactory = new FileLoggerFactory(new File(JRebelConfiguration.getConfigurationDirectory(), DEBUGGER_LOG_FILENAME));
      }
      return loggerFactory;
    } else {
      log.debug("using parent loggerFactory");
      return super.getLoggerFactory();
    }
  }

  public void doExternalLog(String text) {
    // Any exception from the logger is swallowed, so external log calls never fail the caller.
    try {
      log.info(text);
    } catch (Exception e) {
    }
  }

  public long ideIdentificationAsCode() {
    // returning code for Eclipse
    return 0x200000000000000L;
  }

  public String ideIdentification() {
    return "Eclipse";
  }

  public boolean preventSteppingToRebelCode() {
    // Both the step-handling switch and the stepping-prevention switch must be on; turning off
    // step handling disables prevention whatever its own value.
    return prefs.getBoolean(PreferenceConstants.ENABLE_STEP_HANDLING) && prefs.getBoolean(PreferenceConstants.PREVENT_STEPPING_TO_REBEL_CODE);
  }

  public boolean filterRebelExceptions() {
    return prefs.getBoolean(PreferenceConstants.ENABLE_EXPRESSION_EVAL);
  }

  /**
   * In debug mode each call builds a new DILog writing to dilogsession.log in the user home and
   * overwrites the shared static field; otherwise the field is cleared and null is returned.
   */
  public VMConnectionController getVMConnectionController() {
    if (DEBUG_DI) {
      diLogger = new DILog(new DILog.Logger() {

        final Log log = Log.getInstance(DILog.class);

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

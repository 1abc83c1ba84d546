package org.zeroturnaround.eclipse.wtp.containers.weblogic;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.launch.LaunchUtil;

/**
 * LaunchUtility for adding JRebel specific code to weblogic launchConfigurations.
 */
public class WeblogicLaunchUtil extends LaunchUtil {

    /**
     * the configuration (ENVIRONMENT_VARIABLES) key for Java (start) options
     */
    private static final String WEBLOGIC_JAVA_OPTS_KEY = "JAVA_OPTIONS";

    /**
     * Only static helpers, so no instances.
     */
    private WeblogicLaunchUtil() {}

    public static void enableRebelWeblogic(final ILaunchConfigurationWorkingCopy launchConfiguration,final boolean activate) throws CoreException {
        debug(" ======= ENABLING JREBEL FOR WEBLOGIC!");
        // Both the JRebel arguments and the classpath change follow the same activate flag, so
        // enabling and disabling stay in step.
        enableOrDisableParameter(launchConfiguration, activate, "${jrebel_args}");
        enableRebelClasspath(launchConfiguration,activate);
    }

    public static void enableLoggingWeblogic(final ILaunchConfigurationWorkingCopy launchConfiguration,final boolean activate) throws CoreException {
        enableOrDisableParameter(launchConfiguration, activate, "-Drebel.log=true");
    }

    // weblogic versions
    public static boolean isRebelEnabledWeblogic(final ILaunchConfiguration launchConfiguration) throws CoreException {
        return isParameterEnabledForWeblogic(launchConfiguration, "${jrebel_args}");
    }

    public static boolean isLoggingEnabledWeblogic(final ILaunchConfiguration launchConfiguration) throws CoreException {
        return isParameterEnabledForWeblogic(launchConfiguration, "-Drebel.log=true");
    }


    /**
     * Enable or Disable a Parameter in the launchConfiguration based on wether it is not enabled or enabled.
     * @param launchConfiguration
     * @param activate - a boolean wether the parameter should be present or not
     * @param installationString - a String used for checking the Parameter in the list and for installation if needed
     * @throws CoreException
     */
    private static void enableOrDisableParameter(final ILaunchConfigurationWorkingCopy launchConfiguration,final boolean activate, final String installationString) throws CoreException {
        // Changes are made only when the current state differs from the requested one, so repeated
        // enabling never adds the parameter twice.
        boolean currentlyEnabled = isParameterEnabledForWeblogic(launchConfiguration,installationString);
        if (activate && ! currentlyEnabled) {
            enableParameterForWeblogic(launchConfiguration, installationString);
        } else
        if (! activate && currentlyEnabled) {
            disableParameterForWeblogic(launchConfiguration,installationString);
        }
    }

    /**
     * Returns whether the given parameter is present in the Java options of the launchconfiguration
     * @param launchConfiguration
     * @param installationString - a String used for checking the Parameter in the list
     * @return status if the parameter String is installed in the current configuration
     * @throws CoreException
     */
    private static boolean isParameterEnabledForWeblogic(final ILaunchConfiguration launchConfiguration, final String installationString) throws CoreException {

        Map environmentVars = launchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
        String javaOptions = stringify(environmentVars.get(WEBLOGIC_JAVA_OPTS_KEY));
        if (javaOptions == null) {
            return false;
        }
        // This is a plain substring test, so the parameter also counts as enabled when it is part
        // of a longer option.
        if (javaOptions.indexOf(installationString) != -1) {
            return true;
        }
        return false;
    }

    /**
     * enable a paramater in a specific launchConfiguration
     * @param launchConfiguration
     * @param installationString - a String used for checking the Parameter in the list and for installation if needed
     * @throws CoreException
     */
    private static void enableParameterForWeblogic(final ILaunchConfigurationWorkingCopy launchConfiguration, final String installationString) throws CoreException {
        debug(" -- enabling option '" + installationString + "' in launchConfiguration (WEBLOGIC version)");
        Map environmentVars = launchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
        String oldJavaOpts = stringify(environmentVars.get(WEBLOGIC_JAVA_OPTS_KEY));
        // The new option goes in front, separated by one space: enabling "-Drebel.log=true" on
        // "-Xmx512m" gives "-Drebel.log=true -Xmx512m", and on an empty value gives
        // "-Drebel.log=true " with a trailing space.
        String newJavaOpts = installationString + " " + oldJavaOpts;
        environmentVars.put(WEBLOGIC_JAVA_OPTS_KEY, newJavaOpts);
        launchConfiguration.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVars);
    }


    /**
     * disable a paramater in a specific launchConfiguration
     * @param launchConfiguration
     * @param installationString - a String used for checking the Parameter
     * @throws CoreException
     */
    private static void disableParameterForWeblogic(final ILaunchConfigurationWorkingCopy launchConfiguration, final String installationString) throws CoreException {
        debug(" -- disabling option '" + installationString + "' in launchConfiguration (WEBLOGIC version)");
        Map environmentVars = launchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
        String oldJavaOpts = stringify(environmentVars.get(WEBLOGIC_JAVA_OPTS_KEY));
        oldJavaOpts = (oldJavaOpts == null) ? "" : oldJavaOpts;
        // Every occurrence is removed, but the space added when enabling stays: disabling
        // "-Drebel.log=true" in "-Drebel.log=true -Xmx512m" leaves " -Xmx512m".
        String newJavaOpts = oldJavaOpts.replace(installationString,"");
        environmentVars.put(WEBLOGIC_JAVA_OPTS_KEY, newJavaOpts);
        launchConfiguration.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVars);
    }


    public static void ensureJavaOptionsNotNull(final ILaunchConfigurationWorkingCopy launchConfiguration)  throws CoreException  {
        RebelLog.debug(" -- ensureJavaOptionsNotNull() called");
        Map environmentVars = launchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
        if (environmentVars.get(WEBLOGIC_JAVA_OPTS_KEY) == null) {
            environmentVars.put(WEBLOGIC_JAVA_OPTS_KEY, "");
            launchConfiguration.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVars);
        }
    }

    /**
     * A missing JAVA_OPTIONS entry becomes "", so callers treat an absent key the same as empty
     * options.
     */
    private static String stringify(Object o) {
        return o == null ? "" : o.toString();
    }

    // aliases
    private static void debug(String msg) {
        RebelLog.debug(msg);
    }

}

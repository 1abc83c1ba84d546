/*
 * Holds the preference keys shared by the activator, which reads them when starting, and by the
 * initializer, which gives each key a default of true.
 */
package org.zeroturnaround.eclipse.debug.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

  public static final String ENABLE_EXPRESSION_EVAL = "expressionEvaluationEnabled";
  public static final String ENABLE_STEP_HANDLING = "stepHandlingEnabled";
  public static final String ENABLE_HOTSWAP = "hotswapEnabled";
  public static final String USE_NEW_DEBUGGER_INTEGRATION = "useNewDebuggerIntegration";
  public static final String PREVENT_STEPPING_TO_REBEL_CODE = "preventSteppingToRebelCode";

}

/*
 * Turns an IncrementalProjectBuilder build kind into its constant's name for log lines. Any value
 * outside the four known kinds gives, for example, "UNKNOWN(7)" instead of failing.
 */
package org.zeroturnaround.eclipse.util;

import org.eclipse.core.resources.IncrementalProjectBuilder;

/**
 * Names of Eclipse constants for log lines.
 */
public class EclipseConstantsStringifier {

  public static String getIncrementalProjectBuilderKind(int kind) {
    switch (kind) {
      case IncrementalProjectBuilder.FULL_BUILD:
        return "FULL_BUILD";
      case IncrementalProjectBuilder.AUTO_BUILD:
        return "AUTO_BUILD";
      case IncrementalProjectBuilder.INCREMENTAL_BUILD:
        return "INCREMENTAL_BUILD";
      case IncrementalProjectBuilder.CLEAN_BUILD:
        return "CLEAN_BUILD";
      default:
        return "UNKNOWN(" + kind + ")";
    }
  }
}

/*
 * Maps each log level to the text stored under rebel.log.
 */
package org.zeroturnaround.jrebel.client.config;

public enum LogLevel {
  OFF("false"),
  DEBUG("true"),
  TRACE("trace");
  public final String propertyValue;

  private LogLevel(String propertyValue) {
    this.propertyValue = propertyValue;
  }

  /**
   * Linear scan where unknown or null text falls back to OFF; for example, "yes" gives OFF and
   * "trace" gives TRACE.
   */
  public static LogLevel fromPropertyValue(String value) {
    for (LogLevel logLevel : values()) {
      if (logLevel.propertyValue.equals(value)) {
        return logLevel;
      }
    }
    return OFF;
  }
}

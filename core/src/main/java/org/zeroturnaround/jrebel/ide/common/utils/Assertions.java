package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Argument checks.
 */
public class Assertions {

  /** @throws IllegalArgumentException with the message when value is null */
  public static void assertNotNull(String message, Object value) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }
}

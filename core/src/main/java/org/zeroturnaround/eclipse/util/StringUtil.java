package org.zeroturnaround.eclipse.util;

/**
 * String helpers for labels.
 */
public class StringUtil {

  public static final int DEFAULT_MAX_LENGTH = 40;

  public static String ellipsify(String text) {
    return ellipsify(text, DEFAULT_MAX_LENGTH);
  }

  /** The text cut to maxLength characters, the last of them "...", when it is longer. */
  public static String ellipsify(String text, int maxLength) {
    if (text == null || text.length() <= maxLength) {
      return text;
    }
    return text.substring(0, Math.max(0, maxLength - 3)) + "...";
  }

  /** Null or of length zero. */
  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }
}

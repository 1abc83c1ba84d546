package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for texts that come from the licence service.
 */
public class StringUtils {

  /**
   * For a text that is a JSON object holding the field as a string, that field's value; any other
   * text as it is.
   */
  public static String extractJSONFieldIfDetected(String field, String text) {
    if (text == null || !text.trim().startsWith("{")) {
      return text;
    }
    Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
    return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : text;
  }
}

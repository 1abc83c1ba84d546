package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

import java.util.regex.Pattern;

/**
 * Requires a phone number: an optional leading plus, then digits that spaces, dots, dashes, slashes
 * and parentheses may separate, with 5 to 20 digits in all.
 */
public class PhoneNumberValidator implements IValidator {
  private final static Pattern PATTERN = Pattern.compile("^\\+?[0-9 ()./-]+$");

  /**
   * Any non-String, including null, is invalid.
   */
  public boolean isValid(Object value) {
    if (value instanceof String) {
      String s = ((String) value).trim();
      int digits = s.replaceAll("[^0-9]", "").length();
      return PATTERN.matcher(s).matches() && digits >= 5 && digits <= 20;
    }
    return false;
  }

}

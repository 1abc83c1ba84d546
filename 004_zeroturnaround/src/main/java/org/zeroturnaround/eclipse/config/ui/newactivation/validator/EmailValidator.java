/*
 * Accepts an email-like string: one or more characters that contain neither whitespace nor "@",
 * then "@", then one or more dot-separated labels. "a@b" passes and "a b@c" fails. Empty input
 * passes only if allowEmpty was set, and non-strings always fail.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

import java.util.regex.Pattern;

/**
 * Requires at least something@something domain.
 */
public class EmailValidator implements IValidator {
  private final boolean allowEmpty;
  private final static Pattern PATTERN = Pattern.compile("^[^\\s\\@]+?\\@(?:\\.?[^\\s\\@\\.]+)+?$", Pattern.CASE_INSENSITIVE);

  public EmailValidator() {
    this(false);
  }

  public EmailValidator(boolean allowEmpty) {
    this.allowEmpty = allowEmpty;
  }

  public boolean isValid(Object value) {
    if (value instanceof String) {
      String s = (String) value;
      if (s.length() == 0) {
        return allowEmpty;
      }
      return PATTERN.matcher(s).matches();
    }

    return false;
  }
}

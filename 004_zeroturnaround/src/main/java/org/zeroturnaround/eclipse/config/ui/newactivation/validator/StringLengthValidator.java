package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

/**
 * Requires some text other than white space.
 */
public class StringLengthValidator implements IValidator {

  /**
   * Any non-String, including null, is invalid.
   */
  public boolean isValid(Object value) {
    return value instanceof String && ((String) value).trim().length() > 0;
  }

}

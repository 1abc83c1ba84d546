package org.zeroturnaround.eclipse.config.ui.newactivation.validator;

/**
 * Decides whether a form field's value may be sent.
 */
public interface IValidator {

  boolean isValid(Object value);

}

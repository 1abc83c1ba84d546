/*
 * Answers the hasValidLicense property for expression-based enablement by checking the last status
 * the licensing watcher recorded. A missing status and any other property name both yield false,
 * and args and expectedValue are not consulted.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.expressions;

import org.eclipse.core.expressions.PropertyTester;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public class ActivationTester extends PropertyTester {

  private static final String PROPERTY_HAS_VALID_LICENSE = "hasValidLicense";

  public ActivationTester() {
    super();
  }

  @Override
  public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    if (PROPERTY_HAS_VALID_LICENSE.equals(property)) {
      return isValidLicense(Watcher.getLastLicensingStatus());
    }
    return false;
  }

  private static boolean isValidLicense(LicensingStatus status) {
    return status == null ? false : status.isValid();
  }

}

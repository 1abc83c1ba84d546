package org.zeroturnaround.jrebel.client.licensing;

/**
 * Something that knows which licensing to ask, e.g. for ActivationStatusPoller.
 */
public interface LicensingGetter {

  JRebelLicensing getLicensing2();

}

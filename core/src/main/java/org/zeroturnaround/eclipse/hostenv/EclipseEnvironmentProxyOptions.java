package org.zeroturnaround.eclipse.hostenv;

import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;

/**
 * Base of the Eclipse {@link EnvironmentOptions} the remoting library is given.
 */
public abstract class EclipseEnvironmentProxyOptions implements EnvironmentOptions {

  protected EclipseEnvironmentProxyOptions() {
  }
}

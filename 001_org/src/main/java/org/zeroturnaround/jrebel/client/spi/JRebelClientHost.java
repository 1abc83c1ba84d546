/*
 * Static facade forwarding logging and configuration saves to one shared adapter.
 */
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public abstract class JRebelClientHost {

  /**
   * Must be assigned before either static method runs, or they throw NullPointerException.
   */
  protected static HostAdapter adapter;

  public static HostLogAdapter getLog() {
    return adapter.getLog();
  }

  public static void asyncSaveConfiguration(JRebelConfiguration config) {
    adapter.asyncSaveConfiguration(config);
  }

}

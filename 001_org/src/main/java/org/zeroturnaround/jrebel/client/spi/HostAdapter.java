/*
 * Host-supplied hooks: a log sink and asynchronous saving of client configuration.
 */
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public interface HostAdapter {

  HostLogAdapter getLog();

  void asyncSaveConfiguration(JRebelConfiguration configuration);

}

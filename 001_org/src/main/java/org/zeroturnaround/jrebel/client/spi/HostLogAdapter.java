/*
 * Single-method callback through which the host receives throwables to record.
 */
package org.zeroturnaround.jrebel.client.spi;

public interface HostLogAdapter {

  void log(Throwable t);

}

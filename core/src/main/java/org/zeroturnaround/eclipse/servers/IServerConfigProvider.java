package org.zeroturnaround.eclipse.servers;

/**
 * Tells about the servers of one kind that the IDE knows; contributed to
 * {@link ServerConfigProviders#EXT_ID}.
 */
public interface IServerConfigProvider {

  int getServersCount();

  /**
   * Whether any of these servers runs with the agent.
   */
  boolean anyServersConfigured();

}

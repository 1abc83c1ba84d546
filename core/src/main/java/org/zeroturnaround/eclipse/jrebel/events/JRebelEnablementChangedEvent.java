package org.zeroturnaround.eclipse.jrebel.events;

/**
 * The agent was switched on or off for a launchable (a server, a launch configuration, ...).
 */
public class JRebelEnablementChangedEvent {

  /** Whoever made the change; listeners compare it with themselves to skip their own changes. */
  public final Object source;
  public final Object launchable;
  public final boolean enabled;

  public JRebelEnablementChangedEvent(Object source, Object launchable, boolean enabled) {
    this.source = source;
    this.launchable = launchable;
    this.enabled = enabled;
  }

}

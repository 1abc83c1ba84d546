package org.zeroturnaround.eclipse.jrebel.events;

/**
 * Told by JRebelService when the agent is enabled or disabled for a launchable, when the licence
 * is activated or deactivated, and when the start-up configuration changes.
 */
public interface JRebelServiceChangeListener {

  void rebelEnabledChanged(JRebelEnablementChangedEvent event);

  default void rebelActivationChanged(JRebelActivationChangedEvent event) {
  }

  default void startupConfigurationChangedEvent() {
  }

}

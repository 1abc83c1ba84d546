/*
 * Empty bodies for all three listener methods, so a subclass overrides only the events it handles.
 */
package org.zeroturnaround.eclipse.jrebel.events;

public class JRebelServiceChangeAdapter implements JRebelServiceChangeListener {

  public void rebelEnabledChanged(JRebelEnablementChangedEvent event) {
  }

  public void rebelActivationChanged(JRebelActivationChangedEvent event) {
  }

  public void startupConfigurationChangedEvent() {
  }

}

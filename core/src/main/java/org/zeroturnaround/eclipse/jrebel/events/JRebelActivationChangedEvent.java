package org.zeroturnaround.eclipse.jrebel.events;

/**
 * The licence state changed: isActivated tells the state now, wasActivated that this change was an
 * activation.
 */
public class JRebelActivationChangedEvent {

  public final Object source;
  public final boolean isActivated;
  public final boolean wasActivated;

  public JRebelActivationChangedEvent(Object source, boolean isActivated, boolean wasActivated) {
    this.source = source;
    this.isActivated = isActivated;
    this.wasActivated = wasActivated;
  }

}

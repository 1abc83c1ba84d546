/*
 * Each fire method builds one event object and passes it through fire, which calls the same
 * listener method on every registered listener in turn. All three kinds of event share one
 * ListenerList, which addListener and removeListener change.
 */
package org.zeroturnaround.eclipse.jrebel.events;

import java.util.function.Consumer;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.jrebel.client.common.options.ListenerList;

/**
 * Hands the agent's change events to the registered listeners. A listener that throws is logged
 * and the others are still told.
 */
public class JRebelService {

  private static final RebelLog log = RebelLog.getInstance(JRebelService.class);

  private final ListenerList<JRebelServiceChangeListener> listeners = new ListenerList<JRebelServiceChangeListener>();

  public void addListener(JRebelServiceChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(JRebelServiceChangeListener listener) {
    listeners.remove(listener);
  }

  public void fireRebelEnablementChangedEvent(Object source, Object launchable, boolean enabled) {
    JRebelEnablementChangedEvent event = new JRebelEnablementChangedEvent(source, launchable, enabled);
    fire(listener -> listener.rebelEnabledChanged(event));
  }

  public void fireActivationChangedEvent(Object source, boolean isActivated, boolean wasActivated) {
    JRebelActivationChangedEvent event = new JRebelActivationChangedEvent(source, isActivated, wasActivated);
    fire(listener -> listener.rebelActivationChanged(event));
  }

  public void fireStartupConfigurationChangedEvent() {
    fire(listener -> listener.startupConfigurationChangedEvent());
  }

  /**
   * Only RuntimeException is caught, so an Error thrown by a listener ends the loop and reaches
   * the caller, and the listeners after it are not told.
   */
  private void fire(Consumer<JRebelServiceChangeListener> call) {
    for (JRebelServiceChangeListener listener : listeners.getListeners()) {
      try {
        call.accept(listener);
      } catch (RuntimeException e) {
        log.error(e);
      }
    }
  }

}

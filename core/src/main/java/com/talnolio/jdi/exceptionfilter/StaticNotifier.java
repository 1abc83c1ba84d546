package com.talnolio.jdi.exceptionfilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the host IDE what the debugger integration did with a target. Listeners are called on the
 * thread that connected the target; what one of them throws reaches neither the others nor the
 * debugger.
 */
public class StaticNotifier {

  public enum Event {
    /** The integration is on for a target; params: the JRVirtualMachine. */
    ATTACHED,
    /** The integration could not take a target on, or failed on it and is off for it; params: the target and the Throwable. */
    CANT_ATTACH
  }

  public interface Listener {
    void onDebuggerIntegrationEvent(Event e, Object... params);
  }

  private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

  public static void addListener(Listener listener) {
    listeners.add(listener);
  }

  public static void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public static void notify(Event event, Object... params) {
    for (Listener listener : listeners) {
      try {
        listener.onDebuggerIntegrationEvent(event, params);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

}

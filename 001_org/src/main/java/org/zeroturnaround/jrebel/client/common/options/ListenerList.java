package org.zeroturnaround.jrebel.client.common.options;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners in the order they were added, each at most once. getListeners returns a copy, so a
 * listener may remove itself while the list is being notified.
 */
public class ListenerList<T> {

  private final List<T> listeners = new ArrayList<T>();

  public synchronized void add(T listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public synchronized void remove(T listener) {
    listeners.remove(listener);
  }

  public synchronized List<T> getListeners() {
    return new ArrayList<T>(listeners);
  }

}

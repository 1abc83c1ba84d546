/*
 * Fixed-value option whose default is its current value, so isDefault is always true and
 * getValueOrDefault returns the value unchanged, even when it is null. Ordinary setValue is
 * refused, and only forceSetValue changes the value.
 */
package org.zeroturnaround.jrebel.client.common.options;

import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;

public class ReadOnlyOption<T> implements IOption<T> {

  private T value;
  private ListenerList listeners = new ListenerList();

  public ReadOnlyOption(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public T getValueOrDefault() {
    return value;
  }

  public void setValue(T value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Notifies listeners on every call, even when the new value equals the old one.
   */
  public void forceSetValue(T value) {
    this.value = value;
    notifyListeners();
  }

  public boolean isDefault() {
    return true;
  }

  public T getDefaultValue() {
    return value;
  }

  /**
   * @param listener - Notified by the <code>Option</code> when its value changes
   */
  @SuppressWarnings("unchecked")
  public void addValueChangedListener(IValueChangedListener<T> listener) {
    listeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    listeners.remove(listener);
  }

  /**
   * A listener that throws is logged and skipped, so the remaining listeners still run.
   */
  public void notifyListeners() {
    for (Object listener : listeners.getListeners()) {
      try {
        ((IValueChangedListener) listener).valueChanged(this);
      } catch (Exception e) {
        JRebelClientHost.getLog().log(e);
      }
    }
  }
}

/*
 * Contract for a typed setting with a current value, a default, and change listeners.
 */
package org.zeroturnaround.jrebel.client.common.options;

public interface IOption<T> {

  T getDefaultValue();

  T getValue();

  void setValue(T value);

  boolean isDefault();

  void addValueChangedListener(IValueChangedListener<T> listener);

  void removeValueChangedListener(IValueChangedListener<T> listener);

  T getValueOrDefault();

}

package org.zeroturnaround.jrebel.client.common.options;

/**
 * Fired on a <code>Option</code> whenever the <code>Option.value</code> is changed.
 */
public interface IValueChangedListener<T> {

  /**
   * Receives the option that changed; the new value is read from it.
   */
  void valueChanged(IOption<T> option);
}

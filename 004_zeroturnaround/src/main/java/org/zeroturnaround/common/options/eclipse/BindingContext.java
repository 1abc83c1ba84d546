/*
 * Tracks the listeners that widget bindings attach to options, so they can all be detached
 * together. Each binding pairs one option with its listener. unbindAll walks the list in insertion
 * order and removes each listener from its option.
 */
package org.zeroturnaround.common.options.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;

public class BindingContext {

  public static class OptionValueListenerBinding<T> {

    private final IOption<T> option;
    private final IValueChangedListener<T> listener;

    public OptionValueListenerBinding(IOption<T> option, IValueChangedListener<T> listener) {
      this.option = option;
      this.listener = listener;
    }

    public void unbind() {
      option.removeValueChangedListener(listener);
    }
  }

  private final List<OptionValueListenerBinding<?>> bindings = new ArrayList<>();

  public void add(OptionValueListenerBinding<?> binding) {
    bindings.add(binding);
  }

  /**
   * Entries stay in the list after unbinding, so calling this again removes the same listeners
   * again.
   */
  public void unbindAll() {
    for (OptionValueListenerBinding<?> binding : bindings) {
      binding.unbind();
    }
  }

}

package org.zeroturnaround.eclipse.config.components;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;

/**
 * BindingContext manages (knows about) bindings of GUI controls to JRebelOptions,
 * currently only used so that controls in some panel can be unbound before disposing
 * of them.
 */
public class BindingContext {

  /**
   * Pairs a listener with the option it was registered on, so the listener can later be removed
   * from exactly that option.
   */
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
   * Call before disposing the bound controls, so later option changes no longer reach them.
   */
  public void unbindAll() {
    for(OptionValueListenerBinding<?> binding : bindings) {
      binding.unbind();
    }
  }
}

package org.zeroturnaround.jrebel.client.common.options;

import java.io.File;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;

/**
 * Class encapsulates options ( including settings ). It keeps track of the current
 * value as well as the default value.
 *
 * The implementation is not synchronized.
 *
 * @param <T> Base class for the value.
 */
public abstract class Option<T> implements IOption<T> {

  private T value;
  protected final String name;
  private final T defaultValue;
  private ListenerList listeners = new ListenerList();

  protected Option(String name, T value, T defaultValue) {
    this.name = name;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  /**
   * The factories start the current value equal to the default, so a fresh option reports
   * isDefault() as true.
   */
  public static Option<Boolean> boolWithDefault(String name, Boolean defaultValue) {
    return new BooleanOption(name, defaultValue, defaultValue);
  }

  public static Option<Integer> intWithDefault(String name, Integer defaultValue) {
    return new IntegerOption(name, defaultValue, defaultValue);
  }

  public static Option<String> stringWithDefault(String name, String defaultValue) {
    return new StringOption(name, defaultValue, defaultValue);
  }

  /**
   * With no default, isDefault() holds only while the value is null, and saveIn then writes
   * nothing.
   */
  public static Option<File> file(String name) {
    return new FileOption(name, null, null);
  }

  public static Option<File> fileWithDefault(String name, File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue);
  }

  /**
   * Unlike saveIn below, this always writes the key. It falls back to the default's text when the
   * value is default or null, so the default must be non-null.
   */
  public static Option<File> fileWithDefaultForceSave(String name, final File defaultValue) {
    return new FileOption(name, defaultValue, defaultValue) {

      @Override
      public void saveIn(Properties props) {
        if (!isDefault() && getValue() != null) {
          props.put(name, getValue().toString());
        } else {
          props.put(name, getDefaultValue().toString());
        }
      }
    };
  }

  public static <T> ReadOnlyOption<T> readOnly(T value) {
    return new ReadOnlyOption<T>(value);
  }

  /**
   * @return <code>Boolean#true</code> if the current value equals defaultValue.
   * <code>Boolean#false</code> otherwise.
   */
  public boolean isDefault() {
    return (value == null && defaultValue == null ||   // I am comparing nulls

        (value != null && value.equals(defaultValue)));    //I am comparing with equals
  }

  public T getValue() {
    return value;
  }

  public T getValueOrDefault() {
    return value != null ? value : defaultValue;
  }

  @SuppressWarnings("unchecked")
  public void setValue(T value) {
    T oldValue = this.value;
    this.value = value;
    // Listeners fire only on a real change by equals. Setting the same value again, or null over
    // null, is silent.
    if (((oldValue == null && value != null)
        || (oldValue != null && !oldValue.equals(value)))) {
      notifyListeners();
    }
  }

  public String getName() {
    return name;
  }

  public T getDefaultValue() {
    return defaultValue;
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
   * Each listener runs in its own try, so a failing listener is logged and the rest are still
   * notified.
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

  /**
   * Save into properties object 'IOption.name'->'IOption.value',
   * or remove the entry when the value is the default.
   */
  public void saveIn(Properties props) {
    if (!isDefault() && value != null) {
      props.put(name, value.toString());
    } else {
      props.remove(name);
    }
  }

  public abstract void loadFrom(Properties props);

}

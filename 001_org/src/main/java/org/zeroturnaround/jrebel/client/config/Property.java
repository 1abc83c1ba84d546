package org.zeroturnaround.jrebel.client.config;

import org.zeroturnaround.jrebel.client.common.options.ListenerList;

/**
 * A key and value from jrebel.properties that no option claims. Changing either tells the
 * listeners, so the configuration can save itself.
 */
public class Property {

  private String key;
  private String value;
  private final ListenerList<IPropertyChangedListener> listeners = new ListenerList<IPropertyChangedListener>();

  public Property(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
    fireChanged();
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    fireChanged();
  }

  public void addValueChangedListener(IPropertyChangedListener listener) {
    listeners.add(listener);
  }

  private void fireChanged() {
    for (IPropertyChangedListener listener : listeners.getListeners()) {
      listener.propertyChanged(this);
    }
  }

}

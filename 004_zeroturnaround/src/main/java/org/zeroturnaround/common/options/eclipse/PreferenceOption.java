/*
 * Base for options backed by one key of a JFace preference store; subclasses convert between the
 * stored form and T. The constructor subscribes to the store's property changes. propertyChange
 * passes changes of this key to the option's own listeners, so writes made through setValue or
 * elsewhere in the store reach bound widgets. dispose drops that store subscription.
 */
package org.zeroturnaround.common.options.eclipse;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.jrebel.client.common.options.ListenerList;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class PreferenceOption<T> implements IOption<T>, IPropertyChangeListener, IDisposable {

  private static final Log log = Log.getInstance(PreferenceOption.class);

  public final IPreferenceStore prefStore;
  protected final String name;

  private final ListenerList<IValueChangedListener<T>> listeners = new ListenerList<IValueChangedListener<T>>();

  public PreferenceOption(IPreferenceStore prefStore, String name) {
    this.prefStore = prefStore;
    this.name = name;
    prefStore.addPropertyChangeListener(this);
  }

  @SuppressWarnings("unchecked")
  public T getValueOrDefault() {
    T value = getValue();
    // Null counts as unset here, so the store default is used instead. For example, FilePref's
    // empty string reads as null and yields the default file.
    return (value != null) ? value : getDefaultValue();
  }

  @SuppressWarnings("unchecked")
  public boolean isDefault() {
    T value = getValue();
    T defaultValue = getDefaultValue();
    // Two nulls count as equal; otherwise equals on the current value decides.
    if ((value == null && defaultValue == null) || (value != null && value.equals(defaultValue))) {
      return true;
    }
    return false;
  }

  @Override
  public void addValueChangedListener(IValueChangedListener<T> listener) {
    this.listeners.add(listener);
  }

  @Override
  public void removeValueChangedListener(IValueChangedListener<T> listener) {
    this.listeners.remove(listener);
  }

  public void notifyListeners() {
    // Each listener runs in its own try block, so a failing listener is logged and the rest are
    // still notified.
    for (IValueChangedListener<T> listener : listeners.getListeners()) {
      try {
        listener.valueChanged(this);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * This is called when preference value is changed through preference store.
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // The store reports changes for every key, so events for other names are ignored.
    if (name.equals(event.getProperty())) {
      notifyListeners();
    }
  }

  @Override
  public void dispose() {
    prefStore.removePropertyChangeListener(this);
  }

  public String getName() {
    return name;
  }

}

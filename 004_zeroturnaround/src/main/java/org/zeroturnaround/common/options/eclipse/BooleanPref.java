/*
 * Exposes one boolean key of a JFace preference store as an option, reading and writing it under
 * the given name.
 */
package org.zeroturnaround.common.options.eclipse;

import org.eclipse.jface.preference.IPreferenceStore;

public class BooleanPref extends PreferenceOption<Boolean> {
  public BooleanPref(IPreferenceStore prefStore, String name) {
    super(prefStore, name);
  }

  @Override
  public Boolean getDefaultValue() {
    return prefStore.getDefaultBoolean(name);
  }

  @Override
  public Boolean getValue() {
    return prefStore.getBoolean(name);
  }

  @Override
  public void setValue(Boolean value) {
    // A null value is stored as false, because the store only accepts a primitive boolean.
    prefStore.setValue(name, value == null ? false : value.booleanValue());
  }
}

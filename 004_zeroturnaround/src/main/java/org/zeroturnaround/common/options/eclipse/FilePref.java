/*
 * Exposes one string key of a preference store as a file option, storing the absolute path and
 * treating an empty string as no file.
 */
package org.zeroturnaround.common.options.eclipse;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;

public class FilePref extends PreferenceOption<File> {

  public FilePref(IPreferenceStore prefStore, String name) {
    super(prefStore, name);
  }

  @Override
  public File getDefaultValue() {
    String value = prefStore.getDefaultString(name);
    // An empty stored string maps to null, so "" gives null while "/tmp/x" gives that file.
    return (value.length() > 0) ? new File(value) : null;
  }

  @Override
  public File getValue() {
    String value = prefStore.getString(name);
    return (value.length() > 0) ? new File(value) : null;
  }

  @Override
  public void setValue(File value) {
    // Null is written as "", which reads back as null.
    prefStore.setValue(name, (value != null) ? value.getAbsolutePath() : "");
  }
}

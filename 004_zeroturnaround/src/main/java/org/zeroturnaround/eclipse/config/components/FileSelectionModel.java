/*
 * Routes a changed file selection to one of three callbacks: null clears the selection, and
 * existing and missing files each have their own handler. The filter getters return null by
 * default, meaning no filter.
 */
package org.zeroturnaround.eclipse.config.components;

import java.io.File;

public abstract class FileSelectionModel {

  public void onChange(File file) {
    if (file == null) {
      onClear();
    } else if (file.exists()) {
      onChangeAndExists(file);
    } else {
      onChangeAndDoesNotExist(file);
    }
  }

  public void onClear() {
  }

  public abstract void onChangeAndExists(File file);

  public abstract void onChangeAndDoesNotExist(File file);

  public String[] getFilterExtensions() {
    return null;
  }

  public String[] getFilterNames() {
    return null;
  }
}

/*
 * File option read from Properties: the stored text becomes a File path as is, and a missing key
 * restores the default File.
 */
package org.zeroturnaround.jrebel.client.common.options;

import java.io.File;
import java.util.Properties;

public class FileOption extends Option<File> {

  protected FileOption(String name, File value, File defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : new File(value));
  }

}

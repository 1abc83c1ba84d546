/*
 * Integer option read from Properties: a missing key restores the default, and non-numeric text
 * makes Integer.valueOf throw NumberFormatException.
 */
package org.zeroturnaround.jrebel.client.common.options;

import java.util.Properties;

public class IntegerOption extends Option<Integer> {

  protected IntegerOption (String name, Integer value, Integer defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : Integer.valueOf(value));
  }
}

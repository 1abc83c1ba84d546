/*
 * Boolean option read from Properties: only the exact text "true" gives true, so "TRUE" or "yes"
 * give false, and a missing key restores the default.
 */
package org.zeroturnaround.jrebel.client.common.options;

import java.util.Properties;

public class BooleanOption extends Option<Boolean> {

  protected BooleanOption (String name, Boolean value, Boolean defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null ? getDefaultValue() : "true".equals(value));
  }
}

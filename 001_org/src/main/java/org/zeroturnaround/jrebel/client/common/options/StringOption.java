/*
 * String option read from Properties: getProperty with a fallback returns the default for a
 * missing key but keeps an empty value.
 */
package org.zeroturnaround.jrebel.client.common.options;

import java.util.Properties;

public class StringOption extends Option<String> {

  protected StringOption (String name, String value, String defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    setValue(props.getProperty(name, getDefaultValue()));
  }
}

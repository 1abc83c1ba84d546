/*
 * Stand-in for WTP's internal Base (org.eclipse.wst.server.core): the attribute map of a server. As
 * in WTP, int and boolean values are kept as strings; lists and maps as they are.
 */
package org.eclipse.wst.server.core.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Base {

  protected volatile Map<String, Object> map = new HashMap<>();

  public String getId() {
    return getAttribute("id", "");
  }

  public String getName() {
    return getAttribute("name", "");
  }

  public boolean isAttributeSet(String attributeName) {
    return map.containsKey(attributeName);
  }

  public int getAttribute(String attributeName, int defaultValue) {
    try {
      return map.get(attributeName) instanceof String value ? Integer.parseInt(value) : defaultValue;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public boolean getAttribute(String attributeName, boolean defaultValue) {
    return map.get(attributeName) instanceof String value ? Boolean.parseBoolean(value) : defaultValue;
  }

  public String getAttribute(String attributeName, String defaultValue) {
    return map.get(attributeName) instanceof String value ? value : defaultValue;
  }

  @SuppressWarnings("unchecked")
  public List<String> getAttribute(String attributeName, List<String> defaultValue) {
    return map.get(attributeName) instanceof List value ? value : defaultValue;
  }

  @SuppressWarnings("rawtypes")
  public Map getAttribute(String attributeName, Map defaultValue) {
    return map.get(attributeName) instanceof Map value ? value : defaultValue;
  }

  @Override
  public String toString() {
    return getName() + " (" + getId() + ")";
  }
}

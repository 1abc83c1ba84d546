package org.zeroturnaround.util.xml.changes;

/**
 * One JVM parameter in a server's configuration: key, separator and value, e.g. -Drebel.log=true.
 * Any value of the key counts as the same parameter.
 */
public class ParameterDto {

  private final String key;
  private final String value;
  private final String separator;

  /**
   * @param value null for a parameter that is its key alone
   */
  public ParameterDto(String key, String value, String separator) {
    this.key = key;
    this.value = value;
    this.separator = separator;
  }

  public String getKey() {
    return key;
  }

  public String getSeparator() {
    return separator;
  }

  /**
   * The text every form of this parameter starts with.
   */
  public String getConstantPrefix() {
    return value == null ? key : key + separator;
  }

  public boolean matches(String token) {
    return token.equals(key) || token.startsWith(key + separator);
  }

  @Override
  public String toString() {
    return value == null ? key : key + separator + value;
  }

}

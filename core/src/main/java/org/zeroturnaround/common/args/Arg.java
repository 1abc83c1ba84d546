package org.zeroturnaround.common.args;

/**
 * One JVM argument to add, and which arguments it takes the place of (so that adding it twice, or
 * with another value, leaves one copy). As a matcher it matches those arguments.
 */
public class Arg implements ArgMatcher {

  private final String value;
  private final ArgMatcher replaces;

  public Arg(String value, ArgMatcher replaces) {
    this.value = value;
    this.replaces = replaces;
  }

  /**
   * An argument that replaces only itself, e.g. -Xshareclasses:none.
   */
  public static Arg flag(final String value) {
    return new Arg(value, arg -> arg.equals(value));
  }

  /**
   * -Dkey=value, replacing any other value of the same system property.
   */
  public static Arg property(final String key, String value) {
    return new Arg("-D" + key + "=" + value, arg -> arg.equals("-D" + key) || arg.startsWith("-D" + key + "="));
  }

  public String getValue() {
    return value;
  }

  public boolean matches(String arg) {
    return replaces.matches(arg);
  }

  @Override
  public String toString() {
    return value;
  }

}

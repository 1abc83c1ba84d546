package com.talnolio.javarebel.support.resource.virtual.pattern;

/**
 * Pattern that matches all entries.
 * <p>
 * This pattern is used if both inclusion and exclusion PathPatterns are empty.
 */
public class NopPathPattern implements PathPattern {

  public static PathPattern INSTANCE = new NopPathPattern();

  private NopPathPattern() {
  }

  public boolean match(String path) {
    return true;
  }

  public boolean matchStart(String path) {
    return true;
  }

  /**
   * fullMatch is ignored; both modes accept every path, as when nothing is configured.
   */
  public boolean match(String path, boolean fullMatch) {
    return true;
  }

  @Override
  public String toString() {
    return "[]";
  }

}

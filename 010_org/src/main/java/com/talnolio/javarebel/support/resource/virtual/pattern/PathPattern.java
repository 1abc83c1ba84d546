package com.talnolio.javarebel.support.resource.virtual.pattern;

/** Decides which '/'-separated paths a configured set of files takes. */
public interface PathPattern {

  boolean match(String path);

  /** True when the path may be the start of a path that match accepts. */
  boolean matchStart(String path);

  /** match(path) when fullMatch, otherwise matchStart(path). */
  boolean match(String path, boolean fullMatch);
}

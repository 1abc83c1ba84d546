/*
 * Matches '/'-separated paths against Ant-style patterns by splitting both into segments and
 * recursing over them, with a second, character-level recursion inside each segment. Empty
 * segments are dropped, so "/a//b/" and "a/b" match alike.
 */
package com.talnolio.jrebel.remoting.pattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Ant-style path matching on '/'-separated paths: '?' is one character, '*' any characters within
 * one segment and '**' any number of segments.
 */
public class AntPathMatcher {

  public boolean isPattern(String path) {
    return path.indexOf('*') >= 0 || path.indexOf('?') >= 0;
  }

  public boolean match(String pattern, String path) {
    return match(split(pattern), 0, split(path), 0, true);
  }

  /** True when the path could be the start of a path that the pattern matches. */
  public boolean matchStart(String pattern, String path) {
    return match(split(pattern), 0, split(path), 0, false);
  }

  private static boolean match(String[] pattern, int p, String[] path, int s, boolean fullMatch) {
    if (s == path.length) {
      if (!fullMatch) {
        return true;
      }
      while (p < pattern.length && pattern[p].equals("**")) {
        p++;
      }
      return p == pattern.length;
    }
    if (p == pattern.length) {
      return false;
    }
    if (pattern[p].equals("**")) {
      return match(pattern, p + 1, path, s, fullMatch) || match(pattern, p, path, s + 1, fullMatch);
    }
    return matchSegment(pattern[p], 0, path[s], 0) && match(pattern, p + 1, path, s + 1, fullMatch);
  }

  private static boolean matchSegment(String pattern, int p, String str, int s) {
    if (p == pattern.length()) {
      return s == str.length();
    }
    char c = pattern.charAt(p);
    if (c == '*') {
      // '*' either matches nothing or takes one character and stays; it never crosses a segment
      // boundary.
      return matchSegment(pattern, p + 1, str, s) || (s < str.length() && matchSegment(pattern, p, str, s + 1));
    }
    return s < str.length() && (c == '?' || c == str.charAt(s)) && matchSegment(pattern, p + 1, str, s + 1);
  }

  private static String[] split(String path) {
    List<String> segments = new ArrayList<String>();
    for (String segment : path.split("/")) {
      if (!segment.isEmpty()) {
        segments.add(segment);
      }
    }
    return segments.toArray(new String[segments.size()]);
  }
}

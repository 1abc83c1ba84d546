package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments to add and to remove, applied together to an argument store. An added argument first
 * drops the arguments it replaces, so applying the same changes twice gives the same result.
 */
public class ArgChanges {

  private final List<Arg> additions = new ArrayList<Arg>();
  private final List<ArgMatcher> removals = new ArrayList<ArgMatcher>();

  public ArgChanges add(Arg arg) {
    additions.add(arg);
    return this;
  }

  /**
   * Removes the matching arguments, also those added to these changes before.
   */
  public ArgChanges remove(ArgMatcher matcher) {
    additions.removeIf(arg -> matcher.matches(arg.getValue()));
    removals.add(matcher);
    return this;
  }

  public List<Arg> getAdditions() {
    return additions;
  }

  /**
   * Whether an existing argument goes: it is removed or replaced by an addition.
   */
  public boolean drops(String arg) {
    return removals.stream().anyMatch(m -> m.matches(arg)) || additions.stream().anyMatch(a -> a.matches(arg));
  }

  @Override
  public String toString() {
    return "add " + additions + ", remove " + removals.size() + " kind(s)";
  }

}

package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgMatcher;

/**
 * The JVM arguments of one application or server, wherever they are kept.
 */
public interface IArgStore {

  /**
   * The first argument the matcher matches.
   */
  Maybe<String> findFirst(ArgMatcher matcher);

  default boolean contains(ArgMatcher matcher) {
    return findFirst(matcher).isDefined();
  }

}

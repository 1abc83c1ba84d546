package org.zeroturnaround.eclipse.jrebel;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.store.IArgStore;

/**
 * The second agent the server editor offers. The runtime agent switches it on when the JVM has the
 * system property ARG.
 */
public class XRebel {

  public static final Arg ARG = Arg.property("rebel.second_agent", "true");

  private static final XRebel DEFAULT = new XRebel();

  public static XRebel getDefault() {
    return DEFAULT;
  }

  public boolean isEnabledIn(IArgStore store) {
    Maybe<String> arg = store.findFirst(ARG);
    return arg.isDefined() && arg.get().equals(ARG.getValue());
  }

}

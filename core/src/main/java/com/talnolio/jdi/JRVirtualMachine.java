package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;

/**
 * A debug target that the debugger integration has taken on (see JRWrapper).
 */
public interface JRVirtualMachine extends VirtualMachine {

  /**
   * Whether the agent runs in the target, i.e. classes of its SDK are loaded there. Asked anew on
   * each call: a target that was just launched has not loaded the agent yet.
   */
  boolean isGriffin();

}

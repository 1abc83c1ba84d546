package com.talnolio.jdi.util;

import com.sun.jdi.VirtualMachine;

/**
 * Hears of each target the debugger integration takes on; Configuration.getVMConnectionController
 * gives it.
 */
public interface VMConnectionController {

  void connected(VirtualMachine vm);

}

/*
 * Looks up every hook registered under EXT_ID for the section-provider interface through Hooks and
 * returns them as an array, keeping the list's order.
 */
package org.zeroturnaround.eclipse.config.extension;

import java.util.List;

import org.zeroturnaround.eclipse.Hooks;

public class RebelConfigSectionProviders {
  public static final String EXT_ID = "org.zeroturnaround.eclipse.config.section";

  public static IRebelConfigSectionProvider[] getProviders() {
    List<IRebelConfigSectionProvider> hookList = Hooks.getHookList(IRebelConfigSectionProvider.class, EXT_ID);
    return hookList.toArray(new IRebelConfigSectionProvider[hookList.size()]);
  }
}

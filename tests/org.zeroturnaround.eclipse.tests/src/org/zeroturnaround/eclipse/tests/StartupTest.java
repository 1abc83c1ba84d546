/*
 * Checks that the running workbench has an active window, that the core plug-in's singleton exists
 * and that its bundle has reached the ACTIVE state.
 */
package org.zeroturnaround.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.RebelPlugin;

public class StartupTest {

  @Test
  public void coreBundleIsActiveInTheWorkbench() {
    assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    assertNotNull(RebelPlugin.getDefault());
    Bundle core = Platform.getBundle(RebelPlugin.PLUGIN_ID);
    // Platform.getBundle gives null for an unknown id, so a wrong PLUGIN_ID ends here in a
    // NullPointerException rather than a failed assertion.
    assertEquals(Bundle.ACTIVE, core.getState());
  }

}

/*
 * Opens the workbench preference dialog on the remoting page id, filtered to the same three pages
 * the console page participant uses. It checks that the page selected after create() is
 * RemotingPreferencePage, so that id still reaches the console preference page.
 */
package org.zeroturnaround.eclipse.tests.remoting;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.remoting.preferences.RemotingPreferencePage;

/** The page id that the older console page participant opens the preferences on. */
class RemotingPreferencePageTest {

  private static final String PAGE_ID = "org.zeroturnaround.eclipse.remoting.preferences.RemotingPreferencePage";

  @Test
  void consoleParticipantPageIdOpensTheConsolePreferencePage() {
    // The same call and filter as JRebelConsolePageParticipant's "Open Preferences".
    PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), PAGE_ID,
        new String[] {"org.zeroturnaround.eclipse.preferences.RebelPreferences",
            "org.zeroturnaround.eclipse.debug.preferences.RebelDebugPreferencePage", PAGE_ID}, null);
    try {
      // create() builds the controls and selects the initial page without opening the dialog, so
      // no event loop is needed. The close in finally disposes the dialog even when the assertion
      // fails.
      dialog.create();
      assertInstanceOf(RemotingPreferencePage.class, dialog.getSelectedPage());
    } finally {
      dialog.close();
    }
  }
}

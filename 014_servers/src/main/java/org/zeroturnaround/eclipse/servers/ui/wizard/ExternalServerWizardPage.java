/*
 * Base for the setup wizard pages: gives them the typed wizard and turns visibility changes into
 * onEnterPage and onLeavePage hooks.
 */
package org.zeroturnaround.eclipse.servers.ui.wizard;

import com.talnolio.serversetup.ide.Problem;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;

public abstract class ExternalServerWizardPage extends WizardPage {
  /**
   * Create the wizard page.
   */
  protected ExternalServerWizardPage(String pageName) {
    super(pageName);
  }

  @Override
  public ExternalServerWizard getWizard() {
    return (ExternalServerWizard) super.getWizard();
  }

  @Override
  public void setVisible(boolean visible) {
    // Hooks run before the page is actually shown or hidden, and finally makes sure visibility
    // still changes if a hook throws.
    try {
      if (visible) {
        onEnterPage();
      }
      else {
        onLeavePage();
      }
    } finally {
      super.setVisible(visible);
    }
  }

  /**
   * Called when this page is displayed.
   */
  protected abstract void onEnterPage();

  /**
   * Called before this page gets hidden.
   */
  protected void onLeavePage() {
  }

  /**
   * Maps a problem level to a dialog message type; any level not listed falls back to NONE.
   */
  protected int problemLevel(Problem.Level level) {
    switch(level) {
    case ERROR:
      return IMessageProvider.ERROR;
    case INFO:
      return IMessageProvider.INFORMATION;
    case WARNING:
      return IMessageProvider.WARNING;
    }
    return IMessageProvider.NONE;
  }

}

/*
 * Drives the activation dialog as a user opens it: one test runs the activation command and fills
 * the trial form, the other opens the Configuration Centre from the intro action and enters a
 * code. Each test first asks the embedded licensing for the message it gives for the same input,
 * then waits for a visible label with exactly that text. The opener does not return while the
 * modal dialog is up. whileOpen therefore schedules a display timer that finds the dialog, runs
 * the checks inside the nested event loop, closes the dialog, and leaves any failure to be
 * rethrown.
 */
package org.zeroturnaround.eclipse.tests.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.eclipse.tests.config.ConfigCentreTest.find;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.intro.OpenJRebelConfigCentreAction;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

/**
 * The activation dialog against the always-refusing licence check: opened as a user opens it, its
 * form checked, each attempt refused and the refusal shown in the dialog.
 */
public class ActivationDialogTest {

  @AfterEach
  public void tearDown() {
    if (JRebelConfigCenter.isOpen()) {
      JRebelConfigCenter.closeConfigPerspective();
    }
  }

  @Test
  public void commandOpensTheDialogWhoseValidatorsHoldBackAMalformedFormAndTheTrialIsRefused() throws Throwable {
    // The expected refusal is the left part of the licensing result for identical form data, so
    // the wording is not fixed here.
    String refusal = JRebel.getEmbeddedLicensing()
        .registerTrial(new TrialRegistrationFormData("Ann", "Lee", "ann.lee@example.com", "+1 555 0100", "Acme", null)).getLeft();
    whileOpen(() -> execute("org.zeroturnaround.eclipse.commands.activateJRebelPopup"), dialog -> {
      // Text fields of the first tab in depth-first order; the values set below assume first name,
      // last name, e-mail, phone, company.
      List<Text> fields = find(tabs(dialog).getItem(0).getControl(), Text.class);
      Button activate = dialog.getDialogButtons()[0];
      fields.get(0).setText("Ann");
      fields.get(1).setText("Lee");
      fields.get(3).setText("+1 555 0100");
      fields.get(4).setText("Acme");
      // Ticks every check box, such as the terms box; setSelection fires nothing, so the Selection
      // event a click sends is raised by hand.
      for (Button terms : find(tabs(dialog).getItem(0).getControl(), Button.class)) {
        if ((terms.getStyle() & SWT.CHECK) != 0) {
          terms.setSelection(true);
          terms.notifyListeners(SWT.Selection, new Event());
        }
      }
      assertFalse(activate.isEnabled(), "empty e-mail");
      fields.get(2).setText("ann.lee@");
      assertFalse(activate.isEnabled(), "malformed e-mail");
      fields.get(2).setText("ann.lee@example.com");
      fields.get(3).setText("phone");
      assertFalse(activate.isEnabled(), "malformed phone");
      fields.get(3).setText("+1 555 0100");
      assertTrue(activate.isEnabled());

      // Runs the button's selection listeners directly, as a click would.
      activate.notifyListeners(SWT.Selection, new Event());
      waitForLabel(dialog.getShell(), refusal);
    });
  }

  @Test
  public void centreOpenedFromTheIntroGoesToActivationWhereTheCodeIsRefused() throws Throwable {
    String refusal = JRebel.getEmbeddedLicensing().activateLicenseToken("ABCD-1234-EFGH").getLeft();
    whileOpen(() -> new OpenJRebelConfigCentreAction().run(null, null), dialog -> {
      dialog.switchToTab(1);
      find(tabs(dialog).getItem(1).getControl(), Text.class).get(0).setText("ABCD-1234-EFGH");
      dialog.getDialogButtons()[0].notifyListeners(SWT.Selection, new Event());
      waitForLabel(dialog.getShell(), refusal);
    });
    // Closing the dialog leaves the Centre open; tearDown closes it.
    assertTrue(JRebelConfigCenter.isOpen());
  }

  /**
   * Wraps the checked exceptions of executeCommand so the call fits a Runnable opener.
   */
  private static void execute(String commandId) {
    try {
      PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static TabFolder tabs(ActivationDialogNew dialog) {
    return find(dialog.getShell(), TabFolder.class).get(0);
  }

  /**
   * Runs the opener and, inside the modal dialog it opens, the check; then closes the dialog.
   */
  private static void whileOpen(Runnable opener, Consumer<ActivationDialogNew> check) throws Throwable {
    Display display = Display.getCurrent();
    // Starts as an error so that a poll that never finds the dialog still fails; the poll clears
    // it just before the checks run.
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>(new AssertionError("No activation dialog opened"));
    Runnable poll = new Runnable() {
      public void run() {
        for (Shell shell : display.getShells()) {
          // JFace windows store themselves as their shell's data, which is how the dialog is
          // recognised; the visibility check skips a shell not yet opened.
          if (shell.getData() instanceof ActivationDialogNew && shell.isVisible()) {
            ActivationDialogNew dialog = (ActivationDialogNew) shell.getData();
            try {
              failure.set(null);
              check.accept(dialog);
            } catch (Throwable e) {
              failure.set(e);
            } finally {
              // Closing in finally lets the opener return even when a check fails.
              dialog.close();
            }
            return;
          }
        }
        // No dialog yet: look again in 100 ms.
        display.timerExec(100, this);
      }
    };
    display.timerExec(100, poll);
    opener.run();
    // A negative delay cancels the poll if it is still queued, so it cannot fire after the opener
    // has returned.
    display.timerExec(-1, poll);
    if (failure.get() != null) {
      throw failure.get();
    }
  }

  private static void waitForLabel(Shell shell, String text) {
    Display display = shell.getDisplay();
    // Waits up to 30 seconds, dispatching events so that the licensing reply can reach the dialog.
    for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; ) {
      for (Label label : find(shell, Label.class)) {
        if (text.equals(label.getText()) && label.isVisible()) {
          return;
        }
      }
      // Sleeps 20 ms only when no event was pending, so the loop does not spin.
      if (!display.readAndDispatch()) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    throw new AssertionError("The dialog did not show: " + text);
  }

}

/*
 * Binds a check box to a boolean preference of the core plug-in's store. It checks that the
 * binding copies the stored value into the box, writes a click back to the store, follows later
 * store changes and stops following them once the context unbinds. tearDown disposes the shell and
 * returns the preference to its default.
 */
package org.zeroturnaround.eclipse.tests.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.BooleanPref;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * A check box bound to a preference of the core plug-in, as the Advanced tab binds its notification
 * options.
 */
public class OptionBindingTest {

  private static final String KEY = "jrebelNotificationsEnabled";

  private final IPreferenceStore store = RebelPlugin.getDefault().getPreferenceStore();
  /**
   * A field initialiser, so each test gets its own shell.
   */
  private final Shell shell = new Shell();

  @AfterEach
  public void tearDown() {
    shell.dispose();
    store.setToDefault(KEY);
  }

  @Test
  public void checkBoxAndPreferenceFollowEachOtherUntilUnbound() {
    // Setting true before binding shows that the binding copies the stored value into the box.
    store.setValue(KEY, true);
    BooleanPref pref = new BooleanPref(store, KEY);
    Button checkbox = new Button(shell, SWT.CHECK);
    BindingContext context = new BindingContext();
    OptionBinding.bind(context, checkbox, pref);
    assertTrue(checkbox.getSelection());

    checkbox.setSelection(false);
    // SWT builds an event when null is passed, so the listeners run as on a click.
    checkbox.notifyListeners(SWT.Selection, null);
    assertFalse(store.getBoolean(KEY));

    store.setValue(KEY, true);
    assertTrue(checkbox.getSelection());

    context.unbindAll();
    // Once unbound, a store change must leave the box as it was.
    store.setValue(KEY, false);
    assertTrue(checkbox.getSelection());
    pref.dispose();
  }

}

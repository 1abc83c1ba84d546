/*
 * Binds three radio buttons to the default configuration's log level, with a new shell and a
 * temporary user home for each test. It then picks the last button and checks the level written to
 * the configuration file. tearDown unbinds first, then disposes the shell and closes the home.
 */
package org.zeroturnaround.eclipse.tests.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

/**
 * The Advanced tab's log level reaches the configuration file in the user's home (pointed at a
 * temporary folder here).
 */
public class ConfigurationSavingTest {

  private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();
  private TemporaryUserHome home;
  private final BindingContext context = new BindingContext();
  private Shell shell;

  @BeforeEach
  public void setUp() throws Exception {
    home = new TemporaryUserHome();
    shell = new Shell();
  }

  @AfterEach
  public void tearDown() {
    context.unbindAll();
    shell.dispose();
    home.close();
  }

  @Test
  public void chosenLogLevelIsSavedToTheConfigurationFile() throws Exception {
    Button off = new Button(shell, SWT.RADIO);
    Button info = new Button(shell, SWT.RADIO);
    Button trace = new Button(shell, SWT.RADIO);
    // Buttons map to the enum's constants in the order passed; with the new home the first, off,
    // starts selected.
    OptionBinding.bindRadioToEnum(context, LogLevel.class, configuration.logLevel(), off, info, trace);
    assertTrue(off.getSelection());

    // Both selections change as a user's click would change them, then the Selection event is
    // fired; SWT makes an event when given null.
    off.setSelection(false);
    trace.setSelection(true);
    trace.notifyListeners(SWT.Selection, null);
    // Choosing trace must write rebel.log=trace to the file in the temporary home.
    assertEquals("trace", home.saved().getProperty("rebel.log"));
  }

}

/*
 * Drives the external servers tab in a shell of its own. It covers adding a server through the
 * wizard, editing it, unticking it, searching a folder, and the errors shown when changes cannot
 * be planned or written. Server folders are built by the ServerLayouts helpers under dir. For each
 * test, user.home points at dir/home so servers.xml is written there, and it is restored
 * afterwards. Modal dialogs are worked by drive(): it arms a timer on the UI thread before calling
 * the code that opens the dialog. The timer then finds the dialog and runs the test's steps inside
 * that dialog's event loop.
 */
package org.zeroturnaround.eclipse.tests.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.eclipse.tests.serversetup.ServerLayouts.DOMAIN_XML;
import static org.zeroturnaround.eclipse.tests.serversetup.ServerLayouts.glassfish;
import static org.zeroturnaround.eclipse.tests.serversetup.ServerLayouts.read;
import static org.zeroturnaround.eclipse.tests.serversetup.ServerLayouts.tomcat;

import com.talnolio.serversetup.ide.store.ExternalServerStore;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domains;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.eclipse.servers.BoundRebelExternalServer;
import org.zeroturnaround.eclipse.servers.ExternalServer;
import org.zeroturnaround.eclipse.servers.IServerOrDomain;
import org.zeroturnaround.eclipse.servers.RebelExternalServer;
import org.zeroturnaround.eclipse.servers.ui.configcenter.ContainerSearchUI;
import org.zeroturnaround.eclipse.servers.ui.configcenter.ExternalServerLaunchablesProvider;
import org.zeroturnaround.eclipse.servers.ui.configcenter.ExternalServersTab;
import org.zeroturnaround.eclipse.tests.config.ConfigCentreTest;
import org.zeroturnaround.eclipse.tests.serversetup.ServerLayouts;

/**
 * The external servers list as the user works it: Add... through the wizard, the check boxes, the
 * edit wizard and the folder search, with servers.xml in a temporary home.
 */
public class ExternalServersTest extends ServerLayouts {

  private String userHome;
  private Shell shell;
  private ExternalServerLaunchablesProvider provider;
  private ExternalServersTab tab;
  private Throwable driverFailure;
  private boolean driven;

  @BeforeEach
  void openTab() {
    userHome = System.getProperty("user.home");
    // Swapped before the tab is built so that servers.xml is read and written under dir; closeTab
    // puts the old value back.
    System.setProperty("user.home", new File(dir, "home").getPath());
    shell = new Shell();
    provider = new ExternalServerLaunchablesProvider();
    tab = new ExternalServersTab(shell, SWT.NONE, provider);
    shell.open();
  }

  @AfterEach
  void closeTab() {
    shell.dispose();
    System.setProperty("user.home", userHome);
  }

  @Test
  public void wizardSetsUpServerThatTheListShowsAndUntickingRestoresIt() throws Throwable {
    File root = glassfish(new File(dir, "glassfish7"));
    File domain1Xml = new File(root, "glassfish/domains/domain1/config/domain.xml");
    List<String> planned = new ArrayList<String>();
    drive(WizardDialog.class, () -> click(tab, "Add..."), dialog -> {
      // The first editable text field takes the server folder, and the page then reports what it
      // detected in its message.
      find(dialog.getShell(), Text.class, Text::getEditable).setText(root.getPath());
      assertEquals("GlassFish detected", ((WizardDialog) dialog).getCurrentPage().getMessage());
      click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
      assertTrue(button(dialog.getShell(), "domain1").getSelection());
      Button domain2 = button(dialog.getShell(), "domain2");
      // setSelection sends no event in SWT, so a Selection event is sent by hand for the wizard to
      // see that domain2 is no longer chosen.
      domain2.setSelection(false);
      domain2.notifyListeners(SWT.Selection, new Event());
      click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
      // The confirm page's table lists each planned change, with the first column holding a letter
      // and the second a path.
      for (TableItem item : find(dialog.getShell(), Table.class, table -> true).getItems()) {
        planned.add(item.getText(0) + " " + item.getText(1));
      }
      click(dialog.getShell(), IDialogConstants.FINISH_LABEL);
    });

    // Only domain1 is planned: B against its domain.xml.bak and M against domain.xml. The unchosen
    // domain2 gets no entry.
    assertEquals(List.of("B glassfish/domains/domain1/config/domain.xml.bak", "M glassfish/domains/domain1/config/domain.xml"), planned);
    // The backup holds the layout's original DOMAIN_XML, while the live file has gained a
    // -javaagent option.
    assertEquals(DOMAIN_XML, read(new File(domain1Xml.getPath() + ".bak")));
    assertTrue(read(domain1Xml).contains("<jvm-options>-javaagent:"));
    List<ServerWithDomains> stored = new ExternalServerStore(new File(dir, "home/.jrebel/servers.xml")).load();
    // The store keeps the absolute root and just the one domain that was chosen.
    assertEquals(root.getAbsoluteFile(), stored.get(0).info.getRoot());
    assertEquals(1, stored.get(0).domains.size());
    TreeItem server = find(tab, Tree.class, tree -> true).getItem(0);
    assertEquals("GlassFish", server.getText());
    assertEquals("domain1", server.getItem(0).getText());
    assertTrue(server.getChecked());

    // editing the server shows its stored domains as they were chosen
    drive(WizardDialog.class, () -> provider.openLaunchableUI(tab, (IServerOrDomain) server.getData()), dialog -> {
      assertTrue(button(dialog.getShell(), "domain1").getSelection());
      assertFalse(button(dialog.getShell(), "domain2").getSelection());
      click(dialog.getShell(), IDialogConstants.CANCEL_LABEL);
    });

    // setChecked sends no event, so the tree gets a Selection event with the item and detail
    // CHECK, as a user's click would send. Unticking then restores domain.xml to DOMAIN_XML.
    server.setChecked(false);
    Event check = new Event();
    check.item = server;
    check.detail = SWT.CHECK;
    server.getParent().notifyListeners(SWT.Selection, check);
    assertEquals(DOMAIN_XML, read(domain1Xml));
    assertFalse(server.getChecked());
  }

  @Test
  public void searchAddsEveryServerInAFolderAndSaysWhenThereIsNone() throws Throwable {
    tomcat(new File(dir, "servers/tomcat9"));
    glassfish(new File(dir, "servers/glassfish7"));
    // The folder path is passed in directly. Both servers under it are listed and stored.
    ContainerSearchUI.search(shell, provider, tab, new File(dir, "servers").getPath());

    TreeItem[] rows = find(tab, Tree.class, tree -> true).getItems();
    assertEquals("GlassFish", rows[0].getText());
    assertEquals("Tomcat 9.0.85", rows[1].getText());
    assertEquals(2, new ExternalServerStore(new File(dir, "home/.jrebel/servers.xml")).load().size());

    File empty = new File(dir, "empty");
    empty.mkdir();
    // When nothing is found, search opens a MessageDialog, which is driven like the wizard. Its
    // label must name the searched folder.
    drive(MessageDialog.class, () -> ContainerSearchUI.search(shell, provider, tab, empty.getPath()), dialog -> {
      assertNotNull(find(dialog.getShell(), Label.class, label -> label.getText().equals("No server found in " + empty.getPath() + ".")));
      dialog.close();
    });
  }

  @Test
  public void confirmPageSaysWhyChangesCannotBePlanned() throws Throwable {
    File root = glassfish(new File(dir, "glassfish7"));
    // A bare <domain/> has no java-config, so the confirm page cannot plan changes. It says why in
    // its message and leaves Finish disabled.
    Files.writeString(new File(root, "glassfish/domains/domain1/config/domain.xml").toPath(), "<domain/>\n");
    drive(WizardDialog.class, () -> click(tab, "Add..."), dialog -> {
      find(dialog.getShell(), Text.class, Text::getEditable).setText(root.getPath());
      click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
      click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
      String message = ((WizardDialog) dialog).getCurrentPage().getMessage();
      assertTrue(message.startsWith("No java-config in "), message);
      assertFalse(button(dialog.getShell(), IDialogConstants.FINISH_LABEL).isEnabled());
      click(dialog.getShell(), IDialogConstants.CANCEL_LABEL);
    });
  }

  @Test
  public void tickingReportsAFileThatCannotBeWritten() throws IOException {
    File root = glassfish(new File(dir, "glassfish7"));
    // the backup of domain.xml cannot take the place of a folder
    Files.createDirectories(new File(root, "glassfish/domains/domain1/config/domain.xml.bak/keep").toPath());
    ContainerInfo info = detect(root);
    ExternalServer server = new ExternalServer(info, Domains.getDomains(info));

    // Enabling directly through BoundRebelExternalServer, without the UI, must throw a
    // CoreException whose message names the backup path that could not be written.
    CoreException e = assertThrows(CoreException.class,
        () -> new BoundRebelExternalServer(server, new RebelExternalServer()).setJRebelEnabled(true));
    assertTrue(e.getMessage().contains("domain.xml.bak"), e.getMessage());
  }

  /**
   * Runs the opener and drives the first dialog of the type once the opener has opened it and waits
   * in its event loop; a failing driver closes the dialog, and its failure is thrown here.
   */
  private void drive(Class<? extends Window> type, Runnable opener, Consumer<Window> driver) throws Throwable {
    // Both fields outlive one call, so they are reset. driven records whether the timer found a
    // dialog of the type at all.
    driven = false;
    driverFailure = null;
    Display display = Display.getCurrent();
    long deadline = System.currentTimeMillis() + 20000;
    // Armed before opener runs, because opener blocks in the dialog's event loop until it closes.
    // The timer fires from that loop every 50 ms and looks for a shell whose data is a Window of
    // the type, the tag that JFace windows set on their shells.
    display.timerExec(50, new Runnable() {
      public void run() {
        for (Shell open : display.getShells()) {
          if (type.isInstance(open.getData())) {
            driven = true;
            try {
              driver.accept((Window) open.getData());
            } catch (Throwable t) {
              // Closing the dialog lets opener return. The failure is kept and thrown once opener
              // is done.
              driverFailure = t;
              ((Window) open.getData()).close();
            }
            return;
          }
        }
        // Stops re-arming after 20 seconds. driven then stays false, and the check at the end
        // fails.
        if (System.currentTimeMillis() < deadline) {
          display.timerExec(50, this);
        }
      }
    });
    Throwable thrown = null;
    try {
      opener.run();
    } catch (Throwable t) {
      thrown = t;
    }
    if (driverFailure != null || thrown != null) {
      throw driverFailure != null ? driverFailure : thrown;
    }
    // Fails when no dialog of the type was found while opener ran.
    assertTrue(driven, "the dialog opened");
  }

  private static void click(Composite parent, String label) {
    Button button = button(parent, label);
    // notifyListeners reaches a disabled button too, so a disabled button fails the test instead
    // of being clicked as a user never could.
    assertTrue(button.isEnabled(), label);
    button.notifyListeners(SWT.Selection, new Event());
  }

  private static Button button(Composite parent, String label) {
    // Only visible buttons count, since a wizard keeps the controls of pages not shown, and those
    // report themselves not visible.
    Button button = find(parent, Button.class, b -> b.getText().equals(label) && b.isVisible());
    assertNotNull(button, label);
    return button;
  }

  /**
   * The first control of the type that passes the test, depth first; null when none.
   */
  private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
    return ConfigCentreTest.find(parent, type).stream().filter(test).findFirst().orElse(null);
  }

}

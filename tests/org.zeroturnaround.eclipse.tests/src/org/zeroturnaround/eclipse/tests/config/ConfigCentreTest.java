/*
 * Opens the Configuration Centre through its handler command in a temporary user home and drives
 * its tabs as a user would. Buttons, tabs and the slider are changed by setting the widget state
 * and then firing the Selection event that a click would fire. Assertions read back the preference
 * store, the default JRebelConfiguration and the properties that TemporaryUserHome.saved returns.
 * The public static helpers, such as find and javaProject, serve other classes in this package
 * too. tearDown closes the Centre, resets the three agent-choice preferences that the Advanced tab
 * writes and closes the temporary home.
 */
package org.zeroturnaround.eclipse.tests.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.ui.AdvancedConfigView;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigView;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.remoting.builder.FileEventProcessorManager;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * The Configuration Centre opened through its command, as Quick Access does, in a user home of its
 * own: its tabs, tool bar, and what the Overview, Plugins and Advanced tabs save.
 */
public class ConfigCentreTest {

  /**
   * The default configuration, whose plug-in enablement and options the tests change and read
   * back.
   */
  private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();
  private TemporaryUserHome home;

  @BeforeEach
  public void setUp() throws Exception {
    home = new TemporaryUserHome();
  }

  @AfterEach
  public void tearDown() {
    if (JRebelConfigCenter.isOpen()) {
      JRebelConfigCenter.closeConfigPerspective();
    }
    // The Advanced tab writes these when an agent is chosen, so resetting them keeps that choice
    // from leaking into later tests.
    for (String key : new String[] { JRebel.PREF_EMBEDDED, JRebel.PREF_BETA, JRebel.PREF_JAR_PATH }) {
      RebelPlugin.getDefault().getPreferenceStore().setToDefault(key);
    }
    home.close();
  }

  @Test
  public void centreOpensWithItsSixTabsWithoutLoggingAnError() throws Throwable {
    assertEquals(List.of(), errorsLoggedWhile(() -> {
      JRebelConfigView view = open();
      // The tab folder is the first child of the form body, the same lookup select uses.
      CTabFolder tabs = (CTabFolder) view.getForm().getBody().getChildren()[0];
      List<String> titles = new ArrayList<String>();
      for (CTabItem item : tabs.getItems()) {
        titles.add(item.getText());
        // select returns the tab's control, which must be visible once that tab is selected.
        assertTrue(select(view, item.getText()).isVisible(), item.getText());
      }
      assertEquals(List.of("Overview", "Startup", "Projects", "Remote servers", "Plugins", "Advanced"), titles);

      // Back to Overview must return the folder to its first tab, index 0.
      toolBarAction(view, "Back to Overview").run();
      assertEquals(0, tabs.getSelectionIndex());

      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      toolBarAction(view, "Close Perspective").run();
      // Lets the perspective switch finish before the page is read.
      processEvents();
      // The page may have no perspective after closing, so null stands in for its id.
      assertNotEquals(JRebelConfigPerspective.ID, page.getPerspective() == null ? null : page.getPerspective().getId());
    }));
  }

  /** Runs the steps and returns the errors that the platform log received meanwhile. */
  public static List<IStatus> errorsLoggedWhile(Executable steps) throws Throwable {
    List<IStatus> errors = new ArrayList<IStatus>();
    // Keeps only statuses matching ERROR; warnings and infos logged meanwhile are ignored.
    ILogListener logListener = (status, plugin) -> {
      if (status.matches(IStatus.ERROR)) {
        errors.add(status);
      }
    };
    Platform.addLogListener(logListener);
    // Removing the listener in finally keeps a failing step from leaving it registered; the
    // failure then propagates and no list is returned.
    try {
      steps.execute();
    } finally {
      Platform.removeLogListener(logListener);
    }
    return errors;
  }

  @Test
  public void otherJarThatIsNoAgentIsRejectedWithTheFormsErrorUntilAnEmbeddedAgentIsChosen() throws Exception {
    File jar = new File(home.dir, "library.jar");
    // The empty body leaves a jar holding only a manifest: a valid jar that is no agent.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest())) {
    }
    JRebelConfigView view = open();
    Composite advanced = select(view, "Advanced");
    Button legacy = radio(advanced, "Legacy Agent");
    Button other = radio(advanced, "Other jrebel.jar");

    // Unselecting one radio and selecting the other, each with its own event, mirrors the two
    // Selection events SWT sends when a user switches a radio group.
    click(legacy, false);
    click(other, true);
    // Typing the path into the file chooser is enough for the form to show an error, while the
    // path is still stored in the preference.
    find(other.getParent(), FileSelectionComponent.class).get(0).getLocationText().setText(jar.getPath());
    assertEquals(IMessageProvider.ERROR, view.getForm().getMessageType());
    assertTrue(view.getForm().getMessage().contains("not a valid"), view.getForm().getMessage());
    assertEquals(jar.getPath(), RebelPlugin.getDefault().getPreferenceStore().getString(JRebel.PREF_JAR_PATH));

    // Going back to the legacy agent must clear the form message and mark the embedded agent as
    // chosen.
    click(other, false);
    click(legacy, true);
    assertNull(view.getForm().getMessage());
    assertTrue(RebelPlugin.getDefault().getPreferenceStore().getBoolean(JRebel.PREF_EMBEDDED));
  }

  @Test
  public void untickedPluginIsSavedAndResetToDefaultsRestoresIt() throws Exception {
    Composite plugins = select(open(), "Plugins");
    Button enabled = button(plugins, "Enabled");
    // The plug-in list may fill in late, so each round presses Enter on the hyperlinks in turn
    // until the Enabled box comes up ticked, retrying for up to 30 seconds.
    for (long deadline = System.currentTimeMillis() + 30000; !enabled.getSelection(); ) {
      assertTrue(System.currentTimeMillis() < deadline, "no plug-in enabled by default is listed");
      List<Hyperlink> links = find(plugins, Hyperlink.class);
      for (int i = 0; i < links.size() && !enabled.getSelection(); i++) {
        Event enter = new Event();
        enter.character = '\r';
        links.get(i).notifyListeners(SWT.KeyDown, enter);
      }
      processEvents();
      Thread.sleep(50);
    }

    // Unticking stores exactly one entry, for the one plug-in now off against its default, and
    // writes rebel.<id>=false to the file.
    click(enabled, false);
    Map<String, Boolean> stored = configuration.getPluginEnablement();
    assertEquals(1, stored.size());
    String id = stored.keySet().iterator().next();
    assertEquals("false", home.saved().getProperty("rebel." + id));

    // The ampersand marks the button's mnemonic and is part of its text; resetting retick the box
    // and removes the property from the file.
    click(button(plugins, "&Reset to Defaults"), true);
    assertTrue(enabled.getSelection());
    assertNull(home.saved().getProperty("rebel." + id));
  }

  @Test
  public void redeployTimeFromTheSliderIsSaved() throws Exception {
    Scale slider = find(select(open(), "Overview"), Scale.class).get(0);
    // The slider's Selection event is what saves; setSelection alone would fire none. A value of
    // 60 must be written as rebel.stats.time=60.
    slider.setSelection(60);
    slider.notifyListeners(SWT.Selection, new Event());
    assertEquals("60", home.saved().getProperty("rebel.stats.time"));
  }

  @Test
  public void closingTheCentreRightAfterTheSliderMovedLogsNoError() throws Throwable {
    assertEquals(List.of(), errorsLoggedWhile(() -> {
      // Reuses the slider steps, so their save is fresh when the perspective closes; processEvents
      // runs what the close queued before the listener is removed.
      redeployTimeFromTheSliderIsSaved();
      JRebelConfigCenter.closeConfigPerspective();
      processEvents();
    }));
  }

  @Test
  public void advancedViewClosedWithItsShellNoLongerFollowsTheOptions() throws Throwable {
    Shell shell = new Shell();
    // Disposing the shell disposes the view; flipping the option afterwards must log no error.
    new AdvancedConfigView(shell, SWT.NONE);
    shell.dispose();
    boolean before = configuration.performanceLogging().getValue();
    try {
      assertEquals(List.of(), errorsLoggedWhile(() -> configuration.performanceLogging().setValue(!before)));
    } finally {
      // Restores the option so later tests see its earlier value.
      configuration.performanceLogging().setValue(before);
    }
  }

  @Test
  public void projectTickedForRemoteServersOnTheProjectsTabStaysTicked() throws Exception {
    // The name must be free in the workspace; the finally block deletes the project so later runs
    // can create it again.
    IProject project = javaProject("ticked", "src");
    try {
      Composite projects = select(open(), "Projects");
      // a row is four cells: the name, the edit icon, the agent box and the remote servers box
      Label name = find(projects, Label.class).stream().filter(label -> label.getText().equals("ticked")).findFirst().get();
      // The rows' cells are siblings of the name cell, the parent of the label, inside the grid
      // one level up.
      List<Control> cells = Arrays.asList(name.getParent().getParent().getChildren());
      // Three cells past the name lies the remote servers box: a name cell at index 8 gives index
      // 11.
      Button remote = find(cells.get(cells.indexOf(name.getParent()) + 3), Button.class).get(0);
      click(remote, true);
      processEvents();
      assertTrue(ProjectHelper.isJRebelRemotingProject(project));
      assertTrue(remote.getSelection());
    } finally {
      // Releases the project's file event processor before the project is deleted.
      FileEventProcessorManager.getInstance().dispose(project);
      project.delete(true, true, null);
    }
  }

  /** An open Java project with the given source folders and bin as its output folder. */
  public static IProject javaProject(String name, String... sourceFolders) throws CoreException {
    return javaProject(name, new String[0], "bin", sourceFolders);
  }

  /**
   * An open Java project that also has the natures, with the given source folders (created with
   * their parents) and output folder.
   */
  public static IProject javaProject(String name, String[] natures, String output, String... sourceFolders) throws CoreException {
    // project.create fails if a project of this name already exists.
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    project.create(null);
    project.open(null);
    IProjectDescription description = project.getDescription();
    List<String> ids = new ArrayList<String>(Arrays.asList(natures));
    // The Java nature goes first, ahead of the extra natures in the order given.
    ids.add(0, JavaCore.NATURE_ID);
    description.setNatureIds(ids.toArray(new String[0]));
    project.setDescription(description, null);
    // The raw classpath holds only these source entries; the output folder is set but not created
    // here.
    IClasspathEntry[] entries = new IClasspathEntry[sourceFolders.length];
    for (int i = 0; i < sourceFolders.length; i++) {
      IFolder folder = project.getFolder(sourceFolders[i]);
      mkdirs(folder);
      entries[i] = JavaCore.newSourceEntry(folder.getFullPath());
    }
    JavaCore.create(project).setRawClasspath(entries, project.getFolder(output).getFullPath(), null);
    return project;
  }

  private static void mkdirs(IContainer folder) throws CoreException {
    if (!folder.exists()) {
      // Creates missing parents first and stops at an existing container, such as the project: for
      // a/b with neither present, a is made, then a/b. Every missing container is taken to be a
      // folder.
      mkdirs(folder.getParent());
      ((IFolder) folder).create(true, true, null);
    }
  }

  private JRebelConfigView open() throws Exception {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // Runs the same command that Quick Access runs, then checks that the Centre's perspective
    // became active.
    window.getService(IHandlerService.class).executeCommand(JRebelConfigCenterProxy.COMMAND_ID, null);
    IWorkbenchPage page = window.getActivePage();
    assertEquals(JRebelConfigPerspective.ID, page.getPerspective().getId());
    return (JRebelConfigView) page.findView(JRebelConfigView.ID);
  }

  private static Composite select(JRebelConfigView view, String title) {
    CTabFolder tabs = (CTabFolder) view.getForm().getBody().getChildren()[0];
    for (CTabItem item : tabs.getItems()) {
      if (item.getText().equals(title)) {
        tabs.setSelection(item);
        // CTabFolder.setSelection sends no Selection event, so the one a click sends is raised by
        // hand and processEvents runs what its listeners queue.
        tabs.notifyListeners(SWT.Selection, new Event());
        processEvents();
        return (Composite) item.getControl();
      }
    }
    throw new AssertionError("No tab " + title);
  }

  public static void click(Button button, boolean selected) {
    // setSelection fires nothing; notifying afterwards runs the listeners with the new state
    // already set.
    button.setSelection(selected);
    button.notifyListeners(SWT.Selection, new Event());
  }

  private static Button radio(Composite root, String textStart) {
    for (Button button : find(root, Button.class)) {
      // Matches only radio buttons whose label begins with the text, so a label that goes on past
      // it still matches.
      if ((button.getStyle() & SWT.RADIO) != 0 && button.getText().startsWith(textStart)) {
        return button;
      }
    }
    throw new AssertionError("No radio button " + textStart);
  }

  private static Button button(Composite root, String text) {
    for (Button button : find(root, Button.class)) {
      // The text must match exactly, mnemonic ampersand included.
      if (button.getText().equals(text)) {
        return button;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /** The control and its descendants of the type, depth first. */
  public static <T> List<T> find(Control control, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(control)) {
      found.add(type.cast(control));
    }
    if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }

  private static IAction toolBarAction(JRebelConfigView view, String text) {
    for (IContributionItem item : view.getForm().getToolBarManager().getItems()) {
      // Only action items are searched, matched by the action's text.
      if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
        return ((ActionContributionItem) item).getAction();
      }
    }
    throw new AssertionError("No tool bar action " + text);
  }

  static void processEvents() {
    Display display = Display.getCurrent();
    // readAndDispatch returns false once the queue is empty, so this runs only events already
    // pending and does not wait for later ones.
    while (display.readAndDispatch()) {
    }
  }

}

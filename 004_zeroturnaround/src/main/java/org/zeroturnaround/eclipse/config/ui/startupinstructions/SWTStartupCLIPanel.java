/*
 * Shows instructions for starting an application with the agent, as short texts and code snippets
 * built from the JVM arguments of the current agent choice. refresh disposes all children and
 * rebuilds them through createContent, which a subclass can override to show other steps. A
 * listener on the plugin preference store triggers a refresh when any of three agent preferences
 * changes. That listener is removed when the panel is disposed.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.ui.startupinstructions.swt.CodeSnippetPanel;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.args.EclipseLaunchingArgs;

/**
 * Startup tab, "Run locally from command line": the arguments that start an application with the
 * chosen agent, in a java command and in the variable a server's start script passes to Java. The
 * panel follows changes of the agent choice.
 */
public class SWTStartupCLIPanel extends Composite {

  private static final int SNIPPET_HEIGHT = 120;

  /**
   * Whatever thread fires the preference event, asyncExec runs the rebuild on the UI thread. The
   * disposed check stops posting once the panel is gone.
   */
  private final IPropertyChangeListener agentChoiceListener = event -> {
    if (List.of(JRebel.PREF_EMBEDDED, JRebel.PREF_BETA, JRebel.PREF_JAR_PATH).contains(event.getProperty()) && !isDisposed()) {
      getDisplay().asyncExec(this::refresh);
    }
  };

  public SWTStartupCLIPanel(Composite parent, int style) {
    super(parent, style);
    setLayout(new GridLayout(1, false));
    setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    setBackgroundMode(SWT.INHERIT_FORCE);
    RebelPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(agentChoiceListener);
    // Without this removal, the store would keep a reference to the disposed panel and keep
    // calling into it.
    addDisposeListener(e -> RebelPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(agentChoiceListener));
    refresh();
  }

  private void refresh() {
    // A refresh posted before disposal can still run afterwards; this return covers that case.
    if (isDisposed()) {
      return;
    }
    // Old labels and snippets are removed first, so a rebuild does not append a second copy.
    for (Control child : getChildren()) {
      child.dispose();
    }
    try {
      createContent(EclipseLaunchingArgs.getJVMArgValues(JRebel.getDefault(), null));
    } catch (CoreException e) {
      // If the arguments cannot be computed, the exception message takes the place of the
      // instructions.
      addText(e.getMessage());
    }
    // Lays out the parent and all its descendants, because the rebuilt children can change this
    // panel's height.
    getParent().layout(true, true);
  }

  /**
   * @param args the arguments for the chosen agent
   */
  protected void createContent(List<String> args) {
    addText("Add the agent to the java command that starts your application:");
    // QUOTED is used for the java command and the Windows line. PLAIN is used inside the
    // double-quoted export value, where the outer quotes already wrap the arguments.
    addSnippet("java " + ArgFormatter.QUOTED.join(args) + " -jar your-application.jar");
    addText("For a server started by a script, add it to the variable that the script passes to Java, e.g. JAVA_OPTS.\nLinux and macOS:");
    addSnippet("export JAVA_OPTS=\"" + ArgFormatter.PLAIN.join(args) + " $JAVA_OPTS\"");
    addText("Windows:");
    addSnippet("set JAVA_OPTS=" + ArgFormatter.QUOTED.join(args) + " %JAVA_OPTS%");
  }

  protected void addText(String text) {
    Label label = new Label(this, SWT.WRAP);
    label.setText(text);
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  protected void addSnippet(String snippet) {
    new CodeSnippetPanel(this, SWT.NONE, false, snippet, SNIPPET_HEIGHT);
  }

}

/*
 * Builds a panel for choosing the agent: two radio buttons bound to boolean preferences for the
 * embedded agents, a third radio for an external jar with a file picker, and a link that opens the
 * configuration directory. A BindingContext ties the buttons and the picker to preference options
 * and is unbound on dispose. Every change to the jar option triggers validation, which reports an
 * invalid jar as an error on the shared Form. updateForm copies the preferences into the buttons.
 * Picking a different radio shows a restart notice and fires a startup-configuration-changed
 * event.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.awt.Desktop;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.common.options.eclipse.BindingContext;
import org.zeroturnaround.common.options.eclipse.OptionBinding;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.components.FileSelectionComponent;
import org.zeroturnaround.eclipse.jrebel.ExternalJRebel;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * Simple panel displaying basic header information about JRebel.
 */
public class OverviewSection extends Composite {

  private static final Log log = Log.getInstance(OverviewSection.class);

  /**
   * Owned by this panel and disposed in its dispose listener. It is created on the current
   * display, so the constructor must run on the UI thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  private Button btnUseEmbeddedJrebelLegacy;

  private Button btnUseEmbeddedJrebelGriffin;

  private Button btnUseExternalJrebel;

  private Label labelErrorMessage;

  private BindingContext context = new BindingContext();

  private FileSelectionComponent fileJRebelJar;

  private IRebelConfigView configView;

  private Form form;

  /**
   * Used as label prefixes: updateForm appends the agent's full version string, and the result
   * becomes the button text.
   */
  private static String AGENT_LABEL_PREFIX_LEGACY = "Legacy Agent";
  private static String AGENT_LABEL_PREFIX_GRIFFIN = "JRebel 6 Agent";

  /**
   * Also compared by agentSelectionChanged, so that it clears only this panel's own error from the
   * shared form.
   */
  private static final String INVALID_JAR = "File is not a valid jrebel.jar. Select another file or switch to embedded JRebel.";

  /**
   * Create the panel.
   */
  public OverviewSection(Composite parent, int style, final IRebelConfigView configView, Form form) {
    super(parent, style);
    this.form = form;

    // On dispose, the option bindings are removed before the toolkit is disposed, so option
    // changes no longer reach these widgets.
    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        context.unbindAll();
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    // Two-column grid: buttons created with fillLine span both columns, while the external-jar
    // button shares a row with the file picker.
    setLayout(new GridLayout(2, false));

    this.configView = configView;

    // The selection components are created first so they appear above the configuration link.
    // updateForm needs the buttons to exist already.
    createJRebelSelectionComponents();
    createOverviewItem();

    updateForm();
  }

  private void createOverviewItem() {
    // The normalized absolute path is used as the link text.
    final File folder = JRebelConfiguration.getConfigurationDirectory();
    final String rebelBase = FilenameUtils.normalize(folder.getAbsolutePath());
    
    final FormText cmp = toolkit.createFormText(this, false);
    cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    
    final Composite ztLabelWrapper = new Composite(this, SWT.NONE);
    ztLabelWrapper.setLayout(new GridLayout(1, false));
    ztLabelWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    new ZtLabel(ztLabelWrapper)
        .text("Configuration is stored in ")
        .image("icons/explore_folder.gif", "org.zeroturnaround.eclipse.config")
        .link(rebelBase, new Listener() {
          public void handleEvent(Event event) {
            // If the desktop API is unsupported, clicking the link does nothing.
            if (Desktop.isDesktopSupported()) {
              // The folder open goes through the Swing helper, and any exception it throws is
              // logged rather than propagated.
              SwingUtils.safeSwingOperation(new Runnable() {
                public void run() {
                  try {
                    Desktop.getDesktop().open(folder);
                  } catch (Exception ex) {
                    log.error("Can't open file folder for browsing [" + folder + ']', ex);
                  }
                }
              });
            }
          }
        });
  }

  /**
   * All three radio buttons share this composite, so SWT treats them as one mutually exclusive
   * group.
   */
  private void createJRebelSelectionComponents() {
    btnUseEmbeddedJrebelLegacy = createAgentSelectionButton(
            AGENT_LABEL_PREFIX_LEGACY,
            true,
            "JRebel Legacy agent is the tried and tested agent (default).",
            configView.getPrefsConfig().useEmbedded
    );

    btnUseEmbeddedJrebelGriffin = createAgentSelectionButton(
            AGENT_LABEL_PREFIX_GRIFFIN,
            true,
            "JRebel 6 agent provides superclass reloading and other additional functionality.",
            configView.getPrefsConfig().useBeta
    );

    // The external button has no option of its own. Its state follows from both embedded flags
    // being false.
    btnUseExternalJrebel = createAgentSelectionButton(
            "Other jrebel.jar",
            false,
            "Use a different version of JRebel agent (jrebel.jar) for troubleshooting (e.g. nightly build).",
            null
    );

    // Lands in the second column, next to the external-jar button, because that button does not
    // span the row.
    fileJRebelJar = new FileSelectionComponent(this, SWT.NONE);
    fileJRebelJar.setFilterNames(new String[]{"JRebel Agent (jrebel.jar, *.jar)"});
    fileJRebelJar.setFilterExtensions(new String[]{"*.jar"});
    fileJRebelJar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.adapt(fileJRebelJar);
    toolkit.paintBordersFor(fileJRebelJar);

    // Spans both columns and stays hidden until the user changes the agent.
    labelErrorMessage = new Label(this, SWT.WRAP);
    labelErrorMessage.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, false, false, 2, 1));
    labelErrorMessage.setText("");
    labelErrorMessage.setVisible(false);

    OptionBinding.bind(context, fileJRebelJar, configView.getPrefsConfig().jrebelJar);
    // Every change to the jar option is validated at once, so a bad file shows its error as soon
    // as it is picked.
    OptionBinding.bindListener(context, configView.getPrefsConfig().jrebelJar, new IValueChangedListener<File>() {
      public void valueChanged(IOption<File> option) {
        validateExternalJRebel();
      }
    });
  }

  private Button createAgentSelectionButton(String buttonLabel, boolean fillLine, String toolTip, IOption<Boolean> option) {
    Button result = new Button(this, SWT.RADIO);
    result.setText(buttonLabel);
    if (fillLine) {
      result.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    }
    // SWT sends selection events to the radio being deselected as well as the one being selected.
    // The getSelection check restricts this handler to the newly chosen button.
    result.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (result.getSelection()) {
          // The file picker is enabled only while the external-jar radio is selected.
          fileJRebelJar.setEnabled(btnUseExternalJrebel.getSelection());
          agentSelectionChanged();
        }
      }
    });
    result.setToolTipText(toolTip);
    toolkit.adapt(result, true, true);
    if (option != null) {
      OptionBinding.bind(context, result, option);
    }
    return result;
  }

  /**
   * Example: if useEmbedded and useBeta are both false, the external radio is selected, the picker
   * is enabled and the jar is validated. If either flag is true, the picker is disabled and no
   * validation runs.
   */
  public void updateForm() {
    boolean useEmbeddedLegacy = configView.getPrefsConfig().useEmbedded.getValue();
    boolean useEmbeddedGriffin = configView.getPrefsConfig().useBeta.getValue();

    btnUseEmbeddedJrebelLegacy.setText(AGENT_LABEL_PREFIX_LEGACY + " " + JRebel.getEmbedded().getFullVersionString());
    btnUseEmbeddedJrebelGriffin.setText(AGENT_LABEL_PREFIX_GRIFFIN + " " + JRebel.getBeta().getFullVersionString());

    btnUseEmbeddedJrebelLegacy.setSelection(useEmbeddedLegacy);
    btnUseEmbeddedJrebelGriffin.setSelection(useEmbeddedGriffin);

    boolean useExternal = !useEmbeddedLegacy && !useEmbeddedGriffin;
    btnUseExternalJrebel.setSelection(useExternal);
    fileJRebelJar.setEnabled(useExternal);
    if (useExternal) {
      validateExternalJRebel();
    }
  }

  /**
   * An IllegalArgumentException thrown while constructing the external agent is taken to mean the
   * configured jar is invalid. Other exceptions are not caught here.
   */
  private void validateExternalJRebel() {
    try {
      new ExternalJRebel();
      // This clears whatever message the form holds, not only the invalid-jar one.
      form.setMessage(null);
    } catch (IllegalArgumentException e) {
      form.setMessage(INVALID_JAR, IMessageProvider.ERROR);
    }
  }

  private void agentSelectionChanged() {
    // The notice stays visible once shown, even if the user switches back to the original agent.
    labelErrorMessage.setText("You've changed JRebel agent. Please restart the Java VM for the changes to take effect.");
    labelErrorMessage.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
    labelErrorMessage.setVisible(true);
    // The other jar is checked when it is chosen; choosing an embedded agent clears its error.
    if (btnUseExternalJrebel.getSelection()) {
      validateExternalJRebel();
    } else if (INVALID_JAR.equals(form.getMessage())) {
      form.setMessage(null);
    }
    // The event fires after validation, on every change of agent.
    RebelPlugin.getJRebelService().fireStartupConfigurationChangedEvent();
  }

  public JRebelConfiguration getConfiguration() {
    return configView.getConfiguration();
  }
}

/*
 * Builds a server-editor section with checkboxes that turn the JRebel and XRebel agents on or off
 * for the server being edited, and keeps the JRebel box in step with enablement changes made
 * elsewhere. init registers the section with the JRebel service. createSection builds widgets only
 * after a launch configuration and a bound rebel server are found. Checkbox clicks go through
 * enableJRebel or enableXRebel to that bound server. A JRebel change is re-broadcast with this
 * section as its source, so rebelEnabledChanged can skip its own echo. dispose removes the service
 * and preference listeners.
 */
package org.zeroturnaround.eclipse.wtp.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.events.JRebelEnablementChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeListener;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.eclipse.wtp.launching.BoundRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.IRebelServer;
import org.zeroturnaround.eclipse.wtp.launching.RebelServerProviders;
import org.zeroturnaround.eclipse.wtp.launching.ServerLaunchables;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelServerEditorSection extends ServerEditorSection
    implements IPropertyChangeListener, JRebelServiceChangeListener {

  private static final Log log = Log.getInstance(JRebelServerEditorSection.class);

  protected Section section;
  protected Button jrebelEnabled;
  protected Button xrebelEnabled;
  private IEditorSite site;
  private Label noJRebelLabel;
  /**
   * Filled lazily by initializeAdaptor and null until then, or for good when no provider handles
   * the server. The checkbox handlers and the initial-value getters dereference it, so they rely
   * on createSection having found it first.
   */
  protected BoundRebelServer rebelServer;

  @Override
  public void init(IEditorSite site, IEditorInput input) {
    super.init(site, input);
    log.trace("init");
    this.site = site;
    // Registering here lets enablement events from other views reach rebelEnabledChanged. It is
    // paired with the removal in dispose.
    RebelPlugin.getJRebelService().addListener(this);
  }

  @Override
  public void dispose() {
    log.debug("JRebelServerEditor disposed: {}", this);
    RebelPlugin.getJRebelService().removeListener(this);
    // The preference listener is only added by createSection when JRebel was not yet configured.
    RebelPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    super.dispose();
  }

  /**
   * Returns true only when the server yields a launch configuration (the true argument asks WTP to
   * create one if absent) and an adaptor can be bound. A CoreException is logged and counts as
   * false, so createSection leaves the section empty.
   */
  protected boolean checkAdaptorExists() {
    try {
      if (getServer().getLaunchConfiguration(true, null) == null) {
        return false;
      } else {
        if (initializeAdaptor() != null) {
          return true;
        } else {
          return false;
        }
      }
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  /**
   * Synchronized and cached. The first call asks RebelServerProviders for an adaptor and binds it
   * to the server, and later calls return the same bound server. If no adaptor is found, nothing
   * is cached and the next call tries again.
   */
  protected synchronized BoundRebelServer initializeAdaptor() {
    if (rebelServer == null) {
      IServer server = getServer();
      IRebelServer adaptor = RebelServerProviders.createRebelServer(server);
      if (adaptor != null) {
        rebelServer = ServerLaunchables.bind(server, adaptor);
      }
    }
    return rebelServer;
  }

  @Override
  public void createSection(Composite parent) {
    super.createSection(parent);

    // Without an adaptor, section and the checkboxes stay null. rebelEnabledChanged guards against
    // that with its null check.
    if (!checkAdaptorExists()) {
      return;
    }

    FormToolkit toolkit = getFormToolkit(parent.getDisplay());

    // Basic Section
    section =
        toolkit.createSection(
            parent,
            ExpandableComposite.TWISTIE
                | ExpandableComposite.FOCUS_TITLE
                | ExpandableComposite.EXPANDED
                | Section.DESCRIPTION
                | ExpandableComposite.TITLE_BAR);
    section.setText("JRebel Integration");
    section.setDescription("JRebel integration");
    section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

    Composite composite = toolkit.createComposite(section);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 5;
    layout.marginWidth = 10;
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    jrebelEnabled = toolkit.createButton(composite, "Enable JRebel agent", SWT.CHECK);
    jrebelEnabled.addSelectionListener(new JRebelSelectionListener());
    // The initial check state is read from the bound server, not from any preference.
    jrebelEnabled.setSelection(getJRebelSelectedInitialValue());

    xrebelEnabled = toolkit.createButton(composite, "Enable XRebel agent", SWT.CHECK);
    xrebelEnabled.addSelectionListener(new XRebelSelectionListener());
    xrebelEnabled.setSelection(getXRebelSelectedInitialValue());

    // When JRebel is not configured, the JRebel box is disabled and a hint label is shown. The
    // preference listener added below lets propertyChange re-enable the box once configuration
    // appears.
    if (!JRebel.isConfigured()) {
      jrebelEnabled.setEnabled(false);
      noJRebelLabel =
          toolkit.createLabel(
              composite,
              "You need to set JRebel location first. "
                  + "This can be done in Window -> Preferences -> JRebel");
      RebelPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    } else {
      Hyperlink hyperlink = toolkit.createHyperlink(composite, "Open JRebel log file location", 0);
      hyperlink.addHyperlinkListener(
          new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
              // Hands the log directory to the operating system's associated program, usually a
              // file browser.
              Program.launch(JRebelConfiguration.getDefault().getLogDir());
            }
          });
    }

    toolkit.createLabel(
        composite, "Notice: Automatic Publishing will be disabled when JRebel is enabled");

    toolkit.paintBordersFor(composite);
    section.setClient(composite);
  }

  /**
   * Reacts to any preference change, not to one key, by re-checking JRebel.isConfigured. Once that
   * is true, it enables the checkbox and removes the hint label.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if (JRebel.isConfigured()) {
      jrebelEnabled.setEnabled(true);
      if (noJRebelLabel != null) {
        noJRebelLabel.dispose();
      }
    }
  }

  /**
   * Stores the flag on the bound server first, then fires the enablement event with this section
   * as source. Other listeners update from it, while this section's own handler ignores it. XRebel
   * changes fire no event.
   */
  protected void enableJRebel(final boolean enable) throws CoreException {
    rebelServer.setJRebelEnabled(enable);
    RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(this, getOriginalServer(), enable);
  }

  protected void enableXRebel(final boolean enable) throws CoreException {
    rebelServer.setXRebelEnabled(enable);
  }

  /**
   * Skips events this section fired and events that arrive when the checkbox was never built or is
   * already disposed. An event applies when its launchable is this server's original. It can be an
   * IServer directly, or an ILaunchConfiguration mapped back through ServerLaunchables.getServer.
   * Matching uses identity (==), and the selection is set via runInUiThread.
   */
  public void rebelEnabledChanged(JRebelEnablementChangedEvent event) {
    log.trace("rebelEnabledChanged");
    if (event.source == this) {
      return; // this component is the source of the event, skip it
    }
    if (jrebelEnabled == null || jrebelEnabled.isDisposed()) {
      log.info(
          "got enablement event, but widget disposed. event: '{}',  listener: '{}'",
          event,
          this
      );
      return;
    }
    if (event.launchable instanceof IServer) {
      if (event.launchable == getOriginalServer()) {
        EclipseUtil.runInUiThread(() -> {
          jrebelEnabled.setSelection(event.enabled);
        });
      }
    }
    if (event.launchable instanceof ILaunchConfiguration) {
      IServer server = ServerLaunchables.getServer((ILaunchConfiguration) event.launchable);
      if (server == getOriginalServer()) {
        EclipseUtil.runInUiThread(() -> {
          jrebelEnabled.setSelection(event.enabled);
        });
      }
    }
  }

  public void startupConfigurationChangedEvent() {}

  /**
   * The editor part supplies the server, which may be a working copy.
   */
  protected IServer getServer() {
    ServerEditorPart part = (ServerEditorPart) site.getPart();
    return (IServer) part.getServer();
  }

  /**
   * Unwraps a working copy so identity checks against event launchables compare originals.
   */
  protected IServer getOriginalServer() {
    IServer serv = getServer();
    if (serv.isWorkingCopy()) {
      return ((IServerWorkingCopy) serv).getOriginal();
    }
    return serv;
  }

  protected boolean getJRebelSelectedInitialValue() {
    return this.rebelServer.isJRebelEnabled();
  }

  protected boolean getXRebelSelectedInitialValue() {
    return this.rebelServer.isXRebelEnabled();
  }

  private class JRebelSelectionListener extends SelectionAdapter {
    public void widgetDefaultSelected(SelectionEvent e) {}

    /**
     * If enabling throws, the box is flipped back so it shows the unchanged state, and the error
     * is logged.
     */
    public void widgetSelected(SelectionEvent e) {
      try {
        final boolean enabled = ((Button) e.getSource()).getSelection();
        enableJRebel(enabled);
      } catch (CoreException ex) {
        ((Button) e.getSource()).setSelection(!((Button) e.getSource()).getSelection());
        log.error(ex);
      }
    }
  }

  private class XRebelSelectionListener extends SelectionAdapter {
    public void widgetDefaultSelected(SelectionEvent e) {}

    /**
     * Same rollback-on-failure pattern as the JRebel listener, but XRebel changes send no event.
     */
    public void widgetSelected(SelectionEvent e) {
      try {
        final boolean enabled = ((Button) e.getSource()).getSelection();
        enableXRebel(enabled);
      } catch (CoreException ex) {
        ((Button) e.getSource()).setSelection(!((Button) e.getSource()).getSelection());
        log.error(ex);
      }
    }
  }
}

/*
 * Adds a collapsible section to the server editor with two checkboxes, one turning the agent on
 * and one turning debug logging on, both stored in the server's launch configuration. init
 * registers the section with the agent service, and dispose unregisters it. createSection first
 * checks that a launch configuration can be found, and builds nothing if not. A checkbox toggle
 * goes through the subclass's launch helper into a saved working copy. Toggling the agent also
 * changes the server's automatic publishing and broadcasts an event. Events from other editors
 * update the agent checkbox on the UI thread.
 */
package org.zeroturnaround.eclipse.wtp;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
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
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.wst.server.ui.editor.ServerEditorSection;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.events.JRebelActivationChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelEnablementChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeListener;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.wtp.config.servers.RebelServerAdaptor;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public abstract class AbstractRebelServerEditorSection extends ServerEditorSection implements IPropertyChangeListener, JRebelServiceChangeListener {
  
  private static final RebelLog log = RebelLog.getInstance(AbstractRebelServerEditorSection.class);
  
  /**
   * The widget fields stay null until createSection gets past its launch-configuration check.
   */
  protected Section section;
  protected Button jrebelEnabled;
  protected Button loggingEnabled;
  
  private IEditorSite site;
  
  /**
   * Created only when the agent location is unset at the time the section is built; otherwise it
   * stays null, which propertyChange checks for.
   */
  private Label noJRebelLabel;
  
  public void init(IEditorSite site, IEditorInput input) {
    debug(" ------ method call : init(.. )");
    super.init(site, input);
    // Every later getServer call depends on this stored site, so init must run first.
    this.site = site;
    RebelPlugin.getJRebelService().addListener(this);
  }
  
  public void dispose() {
    RebelPlugin.getJRebelService().removeListener(this);
    // Removed here in every case, although createSection adds this preference listener only in the
    // unconfigured branch.
    RebelPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    super.dispose();
  }

  public void createSection(Composite parent) {
    debug(" ------ method call : createSection(.. )");
    
	  super.createSection(parent);
    
    try {
      // Called only for its exception, and the boolean is thrown away.
      // NoSuitableConfigurationException is unchecked, so it passes the CoreException catch inside
      // the getter and lands here. Any other CoreException just yields false, and the section is
      // built.
      getJRebelSelectedInitialValue();
    } catch(NoSuitableConfigurationException e1) {
      // don't show anything if we can't add JRebel to given server anyway
      return;
    }

    
    FormToolkit formToolkit = getFormToolkit(parent.getDisplay());
    section = formToolkit.createSection(parent, Section.TWISTIE |
        Section.EXPANDED |
        Section.DESCRIPTION |
        Section.TITLE_BAR |
        Section.FOCUS_TITLE);
    section.setText("JRebel Integration");
    section.setDescription("JRebel integration");
    section.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
    Composite composite = formToolkit.createComposite(section);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 5;
    layout.marginWidth = 10;
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
    jrebelEnabled = formToolkit.createButton(composite, "Enable JRebel agent", SWT.CHECK);
    jrebelEnabled.addSelectionListener(new JRebelSelectionListener());
    jrebelEnabled.setSelection(getJRebelSelectedInitialValue());
    loggingEnabled = formToolkit.createButton(composite, "Enable debug logging (overrides Config Center log level setting)", SWT.CHECK);
    loggingEnabled.addSelectionListener(new LoggingSelectionListener());
    loggingEnabled.setSelection(getLoggingSelectedInitialValue());
    
    // With no agent location, the checkbox is disabled and preference changes are watched, so
    // propertyChange can enable it once a location is set.
    if(!JRebel.isConfigured()) {
      jrebelEnabled.setEnabled(false);
      noJRebelLabel = formToolkit.createLabel(composite, "You need to set JRebel location first. This can be done in Window -> Preferences -> JRebel");
      RebelPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    }
    else {
      Hyperlink metadataLink = formToolkit.createHyperlink(composite, "Open JRebel log file location", SWT.NONE);
      metadataLink.addHyperlinkListener(new HyperlinkAdapter(){
        public void linkActivated(final HyperlinkEvent e) {
          // Hands the log directory to the OS default handler.
          Program.launch(JRebelConfiguration.getDefault().getLogDir());
        }
      });
    }
    formToolkit.createLabel(composite, "Notice: Automatic Publishing will be disabled when JRebel is enabled");
    formToolkit.paintBordersFor(composite);
    
    section.setClient(composite);
    
  }
  
  /**
   * Runs on every preference change, but acts only once the agent reports as configured.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if(JRebel.isConfigured()) {
      jrebelEnabled.setEnabled(true);
      if(noJRebelLabel != null) {
        noJRebelLabel.dispose();
      }
    }
  }

  /**
   * Steps run in this order: set the flag, save, adjust publishing, then broadcast. If the flag
   * write or doSave throws, the later steps are skipped and the selection listener reverts the
   * checkbox.
   */
  protected void enableRebel(boolean enable) throws CoreException {
    debug(" ------ method call : enableRebel(.. )");
    ILaunchConfigurationWorkingCopy workingCopy = getLaunchConfigurationWorkingCopy();
    ILaunchHelper launchHelper = getLaunchHelper();
    launchHelper.setJRebelEnabled(workingCopy, enable);
    workingCopy.doSave();
    RebelServerAdaptor adaptor = RebelServerAdaptor.create(getServer());
    // When create returns null, the automatic publishing setting is left as it is.
    if (adaptor != null) {
      adaptor.updateAutomaticPublishingSetting(enable);
    }
    // Broadcasts the original server rather than a working copy, so other listeners can match it
    // by identity.
    RebelPlugin.getJRebelService().fireRebelEnablementChangedEvent(this, getOriginalServer(), enable);
  }
  
  public void rebelEnabledChanged(final JRebelEnablementChangedEvent event) {
    // Skips the event this section fired itself, so its own checkbox is not set a second time.
    if(event.source == this) {
      // ignore if event fired by this object
      return;
    }
    // Reference equality works because enableRebel publishes getOriginalServer() as well.
    if(event.launchable instanceof IServer && event.launchable == getOriginalServer()) {
      // The listener may be called off the UI thread, so the widget update is posted to the
      // display thread.
      getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          jrebelEnabled.setSelection(event.enabled);
        }
      });
    }
  }
  
  public void rebelActivationChanged(final JRebelActivationChangedEvent event) {
    // intentionally empty
  }
  
  /**
   * Unlike enableRebel, this only saves the flag: it fires no event and leaves publishing alone.
   */
  protected void enableLogging(boolean enable) throws CoreException {
    ILaunchConfigurationWorkingCopy workingCopy = getLaunchConfigurationWorkingCopy();
    getLaunchHelper().setLoggingEnabled(workingCopy, enable);
    workingCopy.doSave();
  }
  
  protected abstract ILaunchHelper getLaunchHelper();
  
  protected IServer getServer() {
    debug(" -- getting the IServer instance ..");
    // Relies on init having stored a site whose part is a ServerEditorPart.
    ServerEditorPart part = (ServerEditorPart)site.getPart();
    return (IServer)part.getServer();
  }
  
  protected IServer getOriginalServer() {
    IServer serv = getServer();
    // The editor may hold a working copy. Unwrapping it gives one identity that all editors of the
    // same server share.
    if (serv.isWorkingCopy()) {
      return ((IServerWorkingCopy)serv).getOriginal();
    }
    else {
      return serv;
    }
  }
  
  protected ILaunchConfiguration getLaunchConfiguration() throws CoreException {
    debug(" ------ method call : getLaunchConfigurationWorkingCopy(.. )");
    IServer server = getServer();
    // The call with true lets the server create a configuration if it has none; its result is
    // ignored. The call with false then reads back whatever now exists.
    server.getLaunchConfiguration(true, null);
    ILaunchConfiguration config = server.getLaunchConfiguration(false, null);
    if(config == null) {
      throw new NoSuitableConfigurationException("No launch configuration for this container");
    }
    return config;
  }
  
  protected ILaunchConfigurationWorkingCopy getLaunchConfigurationWorkingCopy() throws CoreException {
    return getLaunchConfiguration().getWorkingCopy();
  }
  
  /**
   * Logs and returns false on CoreException. A missing configuration surfaces as the unchecked
   * NoSuitableConfigurationException and passes through.
   */
  protected boolean getJRebelSelectedInitialValue() {
    try {
      ILaunchConfigurationWorkingCopy workingCopy = getLaunchConfigurationWorkingCopy();
      return getLaunchHelper().isJRebelEnabled(workingCopy);
    } catch(CoreException e) {      
      log.error(e);
      return false;
    }
  }
  
  /**
   * Same recovery as the agent getter: false on CoreException, missing configuration passed on.
   */
  protected boolean getLoggingSelectedInitialValue() {
    try {
      ILaunchConfigurationWorkingCopy workingCopy = getLaunchConfigurationWorkingCopy();
      return getLaunchHelper().isLoggingEnabled(workingCopy);
    } catch(CoreException e) {      
      log.error(e);
      return false;
    }
  }

  /** Listen changes made in editor side
   */
  private class JRebelSelectionListener extends SelectionAdapter {
    
    public void widgetDefaultSelected(SelectionEvent e) {
    }
    
    public void widgetSelected(SelectionEvent e) {
      try {
        boolean enabled = ( (Button) e.getSource()).getSelection();
        enableRebel(enabled);
      } catch(CoreException ex) {        
        ((Button) e.getSource()).setSelection( !( (Button) e.getSource()).getSelection());
        RebelPlugin.log(ex);
      }
    }
  }
  
  private class LoggingSelectionListener extends SelectionAdapter {
    
    public void widgetDefaultSelected(SelectionEvent e) {
    }
    
    public void widgetSelected(SelectionEvent e) {
      try {
        boolean enabled = ( (Button) e.getSource()).getSelection();
        enableLogging(enabled);
      } catch(CoreException ex) {        
        ((Button) e.getSource()).setSelection( !( (Button) e.getSource()).getSelection());
        RebelPlugin.log(ex);
      }
    }
  }
  
  protected static void debug(String msg) {
    log.debug(msg);
  }
}

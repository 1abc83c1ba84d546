/*
 * Keeps the JRebel checkbox of the GlassFish launch tab in step with domain.xml through one flag,
 * bypassRealPerformApply. initializeFrom and checkbox changes set the flag, so the next
 * performApply only stores the checkbox state as a launch attribute. A performApply made while the
 * flag is clear writes that stored state into domain.xml through GlassfishUtil and refreshes the
 * arguments tab. performApply clears the flag every time, so each initialize or checkbox change
 * skips just one real apply.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.store.GlassFishXmlArgStore;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.ui.tabs.JRebelTab;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The JRebel Tab in the Glassfish server-configuration section of the Launch configuration
 * Responsible for updating the Rebel configuration into the DOMAIN_XML files.
 * 
 */
public class GlassfishRebelTab extends JRebelTab {
  
  private static final Log log = Log.getInstance(GlassfishRebelTab.class);
  private boolean bypassRealPerformApply;
  
  @Override
  public void performApply(ILaunchConfigurationWorkingCopy config) {
	  log.info(" -- performApply() called  for Glassfish rebel-tab ");
	  if (this.bypassRealPerformApply) {
	      // Only records the state in the working copy; domain.xml is not touched on this path.
	      GlassfishUtil.setValuesToConfig(config,this.fLaunchRebelButton.getSelection());
	  } else {
		  log.info (" -- commiting to file system!!");
	      try {
	        // Commits the stored JRebel.isEnabled attribute, not the live checkbox, so what
	        // reaches the file is whatever an earlier bypassed apply recorded.
	        GlassfishUtil.commitChangesToFileSystem(config);
	        refreshArgumentsTab(config);
	      } catch (CoreException ce) {
	        log.error(ce);
	      }
	  }
	// Cleared whichever branch ran, including after a logged CoreException.
	this.bypassRealPerformApply = false;
  }
    
  @Override
  public void initializeFrom(ILaunchConfiguration configuration) {
	  this.bypassRealPerformApply = true;
	  log.info(" ===== initializeFrom [GLASSFISH]");
	  try{	    
	    ILaunchConfigurationWorkingCopy launchConf = configuration.getWorkingCopy();
	    // Configurations without a server-id attribute leave the checkbox unchanged.
	    if (GlassfishUtil.isInitializableFrom(launchConf)) {
	      File domainXml = GlassfishUtil.getDomainXmlFile(launchConf);
	      GlassFishXmlArgStore argStore = new GlassFishXmlArgStore(domainXml);
	      // The checkbox shows what domain.xml currently holds, not the stored launch attribute.
	      this.fLaunchRebelButton.setSelection(JRebel.getDefault().isEnabledIn(argStore));
	    }
	  } catch(CoreException e) {
	    log.error(e);
	  }
  }
 
  @Override
  protected void rebelCheckboxChanged() {
	processCheckboxUpdate();
  }
  
  private void processCheckboxUpdate() {
	  log.info(" -- just making the workingCopy dirty");
	  // Arms the flag before the dialog update, so an apply that follows only records the new
	  // checkbox state.
	  this.bypassRealPerformApply = true;
	  updateLaunchConfigurationDialog();
  }
    
}

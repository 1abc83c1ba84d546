package org.zeroturnaround.eclipse.config.intro;

import java.util.Properties;

import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCentre;

/**
 * Extension implements IIntroAction so it can be run from the intro/html.
 * 
 * It simply runs logic that determines what to do once the intro is closed,
 * that code is centralised in the JRebelConfigCentre class.
 */
public class OpenJRebelConfigCentreAction implements IIntroAction {

  /**
   * Site and params are ignored. The same entry point is used as from elsewhere.
   */
  public void run(IIntroSite site, Properties params) {
    JRebelConfigCentre.open();
  }

}

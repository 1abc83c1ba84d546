package org.zeroturnaround.eclipse.config.ui.startupinstructions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

/**
 * Startup tab, "Run on a remote server or VM": the agent jar to copy there and the arguments that
 * start the application there with the agent taking changes from this IDE.
 */
public class SWTStartupRemotePanel extends SWTStartupCLIPanel {

  public SWTStartupRemotePanel(Composite parent, int style) {
    super(parent, style);
  }

  @Override
  protected void createContent(List<String> args) {
    List<String> remoteArgs = new ArrayList<String>(args);
    remoteArgs.add(RebelArgs.REMOTING.getValue());
    addText("1. Copy the agent jar to the machine that runs your application:");
    addSnippet(JRebel.getDefault().getJarPath());
    addText("2. Start the application there with the agent and with updates from the IDE turned on (put in the path of the copied jar):");
    addSnippet("java " + ArgFormatter.QUOTED.join(remoteArgs) + " -jar your-application.jar");
    addText("3. Add the server on the Remote servers tab, then turn on remote updates for your projects on the Projects tab.");
  }

}

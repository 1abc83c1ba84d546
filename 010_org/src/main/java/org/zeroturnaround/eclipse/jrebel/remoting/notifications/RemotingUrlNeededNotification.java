/*
 * Popup notification that tells the user remote server support is on for a project and asks for
 * the deployed app's URL.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;

public class RemotingUrlNeededNotification extends RemotingUrlNotification {

  public RemotingUrlNeededNotification(IProject project) {
    super(project);
  }

  @Override
  public String getTitle() {
    // The project name sits in the title rather than the text, so two of these differ only by
    // title.
    return "Remote server support enabled for " + project.getName();
  }

  @Override
  @SuppressWarnings("boxing")
  protected String getText() {
    String txt = "Start your server with -Drebel.remoting_plugin=true and deploy the project (must include rebel-remote.xml).\n\n";
    txt += "Enter the <a>deployed app's url</a> and you can start synchronizing your workspace to the server.";
    return txt;
  }

}

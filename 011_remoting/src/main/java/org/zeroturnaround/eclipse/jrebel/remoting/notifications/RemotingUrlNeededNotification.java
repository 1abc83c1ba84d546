/*
 * Popup telling the user how to start the server with remoting and deploy the project before
 * entering a URL. Its text differs from the missing-URL popup, so the base class counts the two as
 * different.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;

/**
 * This notification pops up if server URL is needed.
 * 
 */
public class RemotingUrlNeededNotification extends RemotingUrlNotification {

  public RemotingUrlNeededNotification(IProject project) {
    super(project);
  }

  @Override
  public String getTitle() {
    return "Remoting enabled for " + project.getName();
  }

  @Override
  protected String getText() {
    String txt = "Start your server with -Drebel.remoting_plugin=true and deploy the project (must include rebel.xml and rebel-remote.xml).\n\n";
    txt += "Enter the <a>deployed app's url</a> and you can start synchronizing your workspace to the server.";
    return txt;
  }
}

/*
 * Popup shown when a sync is attempted without a deployment URL. Its title names the project, and
 * its body's anchor opens the properties page through the base class.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;

/**
 * Notification that shows if project URL not set.
 * 
 */
public class MissingRemotingUrlNotification extends RemotingUrlNotification {

  public MissingRemotingUrlNotification(IProject project) {
    super(project);
  }

  @Override
  public String getTitle() {
    return "Missing deployment url for " + project.getName();
  }

  @Override
  protected String getText() {
    String txt = "Cannot synchronize the project to the server without the application's deployment url.\n\n";
    txt += "Please enter the <a>deployed app's url</a>.";
    return txt;
  }

}

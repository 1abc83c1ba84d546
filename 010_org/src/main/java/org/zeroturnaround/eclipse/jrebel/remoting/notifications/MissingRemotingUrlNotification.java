/*
 * Popup notification warning that a project has no remote server URL, embedding the project name
 * in its text.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;

public class MissingRemotingUrlNotification extends RemotingUrlNotification {

  public MissingRemotingUrlNotification(IProject project) {
    super(project);
  }

  @Override
  public String getTitle() {
    return "Missing remote server URL";
  }

  @Override
  @SuppressWarnings("boxing")
  protected String getText() {
    String txt = "Remote server URL for project " + project.getName() + " is missing.\n\n";
    // Text inside the anchor tag becomes the clickable part of the SWT Link that the base class
    // builds.
    txt += "<a>Configure remote server URL</a>.";
    return txt;
  }

}

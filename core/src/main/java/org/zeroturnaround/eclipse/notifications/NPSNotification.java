package org.zeroturnaround.eclipse.notifications;

/**
 * Asks the user how likely they would recommend the tool.
 */
public class NPSNotification extends SimpleLinkNotification {

  @Override
  public String getTitle() {
    return "How are we doing?";
  }

  @Override
  public String getNotificationText() {
    return "How likely are you to recommend class reloading in the IDE to a colleague? "
        + "<a href=\"http://vendor.example/forums/?source=eclipse-config\">Tell us in the forum</a>.";
  }
}

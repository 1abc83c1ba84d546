package org.zeroturnaround.jrebel.ide.common.notifications;

/** How important a user notification is; it picks the popup's icon. */
public enum Level {
  INFO, WARNING
}

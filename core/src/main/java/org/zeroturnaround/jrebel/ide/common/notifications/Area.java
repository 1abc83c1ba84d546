package org.zeroturnaround.jrebel.ide.common.notifications;

/** Where a user notification is shown: IDE = a popup in the workbench. */
public enum Area {
  IDE
}

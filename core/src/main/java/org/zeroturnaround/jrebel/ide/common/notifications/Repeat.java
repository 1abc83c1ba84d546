package org.zeroturnaround.jrebel.ide.common.notifications;

/** How often the same user notification is shown: ONCE = only the first time, across IDE runs. */
public enum Repeat {
  ONCE
}

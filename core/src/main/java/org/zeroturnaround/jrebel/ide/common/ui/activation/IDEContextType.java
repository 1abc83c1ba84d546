package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The IDE a web link is opened from.
 */
public enum IDEContextType {
  ECLIPSE
}

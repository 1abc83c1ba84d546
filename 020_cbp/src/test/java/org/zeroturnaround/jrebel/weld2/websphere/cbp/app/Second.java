/*
 * An empty class that a test copies in after the archive exists, so that only a rescan can find
 * it.
 */
package org.zeroturnaround.jrebel.weld2.websphere.cbp.app;

public class Second {
}

/*
 * Embedded JRebel variant that adds no behaviour of its own and passes its jar and flag to JRebel.
 */
package org.zeroturnaround.eclipse.embedder;

import java.io.File;

import org.zeroturnaround.eclipse.jrebel.JRebel;

public class EmbeddedJRebel extends JRebel {

  public EmbeddedJRebel(File jrebelJar, boolean isGriffin) {
    super(jrebelJar, isGriffin);
  }
}

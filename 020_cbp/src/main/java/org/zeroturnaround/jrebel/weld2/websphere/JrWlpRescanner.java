package org.zeroturnaround.jrebel.weld2.websphere;

import java.util.Set;

/**
 * What WlpArchiveImplCBP adds to Liberty's module archive.
 */
public interface JrWlpRescanner {

  /**
   * The JAX-RS providers, resources and applications of the archive (by class name).
   */
  Set getJaxrsClasses();

  /**
   * The archive's class names, scanned again.
   */
  Set jrRescan();

  void checkChangeablePaths();

}

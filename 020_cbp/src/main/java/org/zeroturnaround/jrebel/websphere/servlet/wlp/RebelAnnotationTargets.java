package org.zeroturnaround.jrebel.websphere.servlet.wlp;

import java.util.Collection;

/**
 * The queries the agent needs from Liberty's annotation index (WebAnnotations.getAnnotationTargets()
 * answers with an index that implements this once the agent has prepared it).
 */
public interface RebelAnnotationTargets {

  /**
   * Classes annotated with the annotation, or inheriting it from a superclass; depth as the index
   * counts it (1 = the classes themselves and their subclasses).
   */
  Collection<String> getAllInheritedAnnotatedClasses(String annotationClassName, int depth);

  Collection<String> getAllImplementorsOf(String interfaceName);

  Collection<String> getSubclassNames(String className);

}

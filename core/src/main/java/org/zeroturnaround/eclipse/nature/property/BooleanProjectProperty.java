package org.zeroturnaround.eclipse.nature.property;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * A boolean kept as a persistent property of a project; the default when it is not set.
 */
public class BooleanProjectProperty {

  private final QualifiedName name;
  private final boolean defaultValue;

  public BooleanProjectProperty(QualifiedName name, boolean defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public boolean get(IProject project) {
    try {
      String value = project.getPersistentProperty(name);
      return value == null ? defaultValue : Boolean.parseBoolean(value);
    } catch (CoreException e) {
      RebelLog.log(e);
      return defaultValue;
    }
  }
}

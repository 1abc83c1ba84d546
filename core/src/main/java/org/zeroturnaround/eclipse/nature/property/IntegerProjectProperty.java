package org.zeroturnaround.eclipse.nature.property;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * An integer kept as a persistent property of a project; the default when it is not set or not a
 * number.
 */
public class IntegerProjectProperty {

  private final QualifiedName name;
  private final int defaultValue;

  public IntegerProjectProperty(QualifiedName name, int defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public int get(IProject project) {
    try {
      String value = project.getPersistentProperty(name);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (CoreException | NumberFormatException e) {
      RebelLog.log(e);
      return defaultValue;
    }
  }

  public void set(IProject project, int value) {
    try {
      project.setPersistentProperty(name, Integer.toString(value));
    } catch (CoreException e) {
      RebelLog.log(e);
    }
  }
}

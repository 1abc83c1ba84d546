/*
 * Wraps an Eclipse project so the remoting library can treat it as a module, and gives that module
 * a key-value storage backed by the project's preferences node under one qualifier. Each write
 * through the storage is flushed at once, so values persist without a later save, and a failed
 * flush is only logged. Equality and hash follow the wrapped project, so two wrappers of one
 * project count as the same key in maps and sets.
 */
package org.zeroturnaround.eclipse;

import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

import com.talnolio.jrebel.remoting.IdeModule;

/**
 * An Eclipse project as the remoting library's module. Its storage is the project's preferences
 * (ProjectScope, kept in the project's .settings folder). Equal when the project is.
 */
public class EclipseIdeProject implements IdeModule {

  private static final String STORAGE_QUALIFIER = "org.zeroturnaround.eclipse";

  private final IProject project;

  /** The project may be null for a nature not yet given its project. */
  public EclipseIdeProject(IProject project) {
    this.project = project;
  }

  public IProject getEclipseProject() {
    return project;
  }

  public String getName() {
    return project == null ? null : project.getName();
  }

  public Storage storage() {
    // The node is looked up again on each call to storage; the returned storage and every long
    // property it hands out share this one node.
    final IEclipsePreferences node = new ProjectScope(project).getNode(STORAGE_QUALIFIER);
    return new Storage() {
      public String getString(String key) {
        return node.get(key, null);
      }

      public void setString(String key, String value) {
        // A null value removes the key, so a later getString returns null just as for a key never
        // set.
        if (value == null) {
          node.remove(key);
        } else {
          node.put(key, value);
        }
        flush(node);
      }

      public LongProperty getLongProperty(final String key, final long defaultValue) {
        return new LongProperty() {
          public Long get() {
            // The default is applied on each read, so a key never written reads as defaultValue
            // without anything being stored.
            return node.getLong(key, defaultValue);
          }

          public void set(long value) {
            node.putLong(key, value);
            flush(node);
          }
        };
      }
    };
  }

  private static void flush(IEclipsePreferences node) {
    try {
      node.flush();
    } catch (BackingStoreException e) {
      RebelLog.log(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EclipseIdeProject && Objects.equals(project, ((EclipseIdeProject) o).project);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(project);
  }

  @Override
  public String toString() {
    return "EclipseIdeProject[" + getName() + "]";
  }
}

/*
 * Stand-in for WTP's IServerWorkingCopy (org.eclipse.wst.server.core): an editable copy of a server;
 * save makes its changes the server's. The setAttribute overloads are declared here, as in WTP,
 * because callers look them up on this interface by reflection.
 */
package org.eclipse.wst.server.core;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IServerWorkingCopy extends IServerAttributes {

  /** The saved server, null before a new server's first save. */
  IServer getOriginal();

  /** True after a change that is not saved yet. */
  boolean isDirty();

  /** Saves the changes (the last save wins, so force changes nothing) and returns the server. */
  IServer save(boolean force, IProgressMonitor monitor) throws CoreException;

  void setName(String name);

  void setAttribute(String attributeName, int value);

  void setAttribute(String attributeName, boolean value);

  /** A null value removes the attribute. */
  void setAttribute(String attributeName, String value);

  void setAttribute(String attributeName, List<String> value);

  @SuppressWarnings("rawtypes")
  void setAttribute(String attributeName, Map value);

  void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException;

  /** Told of every attribute change, with the attribute name as property name. */
  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}

package org.zeroturnaround.common.args.store;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.args.ArgChanges;

/**
 * Arguments kept in a file of their own (a server's configuration); apply writes the file.
 */
public interface IPersistentArgStore extends IArgStore {

  void apply(ArgChanges changes) throws CoreException;

}

package org.zeroturnaround.common.args.store;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.args.ArgChanges;

/**
 * Arguments kept in an object that has to be saved by its owner (a launch configuration); apply
 * writes into the working copy T and returns it.
 */
public interface ITransientArgStore<T> extends IArgStore {

  T apply(ArgChanges changes) throws CoreException;

}

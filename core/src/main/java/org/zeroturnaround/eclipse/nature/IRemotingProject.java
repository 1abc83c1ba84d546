package org.zeroturnaround.eclipse.nature;

/**
 * A project with remote server support, as its plug-in models it.
 */
public interface IRemotingProject {
}

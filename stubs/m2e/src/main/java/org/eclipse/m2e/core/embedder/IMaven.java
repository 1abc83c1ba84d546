// Stand-in for m2e's IMaven (org.eclipse.m2e.core, not served by any registry), in its 1.x shape.
package org.eclipse.m2e.core.embedder;

import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMaven {

  IMavenExecutionContext createExecutionContext() throws CoreException;

  MavenExecutionResult execute(MavenExecutionRequest request, IProgressMonitor monitor);
}

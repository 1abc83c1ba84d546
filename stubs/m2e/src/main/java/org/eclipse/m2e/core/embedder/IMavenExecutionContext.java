// Stand-in for m2e's IMavenExecutionContext (org.eclipse.m2e.core, not served by any registry), in
// its 1.x shape (without execute(MavenExecutionRequest)).
package org.eclipse.m2e.core.embedder;

import org.apache.maven.execution.MavenExecutionRequest;
import org.eclipse.core.runtime.CoreException;

public interface IMavenExecutionContext {

  MavenExecutionRequest getExecutionRequest() throws CoreException;
}

// Stand-in for m2e's execution context (org.eclipse.m2e.core, not served by any registry): holds the
// request a caller fills in.
package org.eclipse.m2e.core.internal;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionRequest;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;

public class MavenExecutionContext implements IMavenExecutionContext {

  private final MavenExecutionRequest request = new DefaultMavenExecutionRequest();

  public MavenExecutionRequest getExecutionRequest() {
    return request;
  }
}

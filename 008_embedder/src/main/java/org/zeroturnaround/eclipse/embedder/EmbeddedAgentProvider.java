/*
 * Supplies the JRebel agent for embedded use, built from the resolved jar location and Griffin
 * flag that this provider inherits from AgentProvider.
 */
package org.zeroturnaround.eclipse.embedder;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;

public class EmbeddedAgentProvider extends AgentProvider {

  @Override
  public JRebel getAgent() {
    // Each call creates a new agent, so callers never share one instance.
    return new EmbeddedJRebel(resolvedLocation, isGriffin);
  }
}

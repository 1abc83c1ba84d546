/*
 * Leaf node for one domain of an external server. It has no children, and both getParent and
 * getServer return the owning server, so code that needs the server works for either node type.
 */
package org.zeroturnaround.eclipse.servers;

import com.talnolio.serversetup.updater.model.Domain;

import java.util.Collections;
import java.util.List;

public class ExternalServerDomain implements IServerOrDomain {

  private final ExternalServer server;
  private final Domain domain;

  public ExternalServerDomain(ExternalServer server, Domain domain) {
    this.server = server;
    this.domain = domain;
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return domain.location.getName();
  }

  public List<ExternalServerDomain> getChildren() {
    return Collections.<ExternalServerDomain>emptyList();
  }

  public ExternalServer getParent() {
    return server;
  }

  public ExternalServer getServer() {
    return server;
  }

}

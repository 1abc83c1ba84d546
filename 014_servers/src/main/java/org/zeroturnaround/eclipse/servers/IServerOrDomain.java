/*
 * Common view of server and domain nodes in the two-level external-server tree.
 */
package org.zeroturnaround.eclipse.servers;

import java.util.List;

public interface IServerOrDomain {

  public String getName();

  public List<ExternalServerDomain> getChildren();

  public ExternalServer getParent();

  public ExternalServer getServer();

}

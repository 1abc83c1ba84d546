package com.talnolio.serversetup.ide.store;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;

import java.util.List;

/**
 * A server the user keeps in the list, with the domains that were chosen for it.
 */
public class ServerWithDomains {

  public final ContainerInfo info;
  public final List<Domain> domains;

  public ServerWithDomains(ContainerInfo info, List<Domain> domains) {
    this.info = info;
    this.domains = domains;
  }

}

/*
 * Holds one externally installed server: its container info, its domains, a modifier made for that
 * container, and an in-memory set of domains marked for JRebel. It is the top of a two-level tree,
 * and getChildren wraps each domain in an ExternalServerDomain that points back here. Those child
 * nodes exist only for domain-based container types. Selection state lives only in this object, so
 * a new instance starts with nothing selected.
 */
package org.zeroturnaround.eclipse.servers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Quasi-launchable to be able to support editing of external servers.
 */
public class ExternalServer implements IServerOrDomain {

  private final ContainerInfo info;
  private final List<Domain> domains;
  private final AbstractModifier mod;
  /**
   * Starts empty, so no domain counts as selected until setDomainSelected adds it.
   */
  private final Set<Domain> selectedDomains = new HashSet<Domain>();

  public ExternalServer(ContainerInfo info, List<Domain> domains) {
    this.info = info;
    this.domains = domains;
    // Made once per instance. The launchables provider treats a null modifier as an unsupported
    // server.
    this.mod = ModifierFactory.getInstance().make(info);
  }

  public ContainerInfo getInfo() {
    return info;
  }

  public String getName() {
    return info.toString();
  }

  public AbstractModifier getMod() {
    return mod;
  }

  public List<Domain> getDomains() {
    return domains;
  }

  public void setDomainSelected(Domain domain, boolean selected) {
    if (selected) {
      selectedDomains.add(domain);
    } else {
      selectedDomains.remove(domain);
    }
  }

  public boolean isDomainSelected(Domain domain) {
    return selectedDomains.contains(domain);
  }

  /**
   * Returns true for an empty domain list, since no domain is left unselected.
   */
  public boolean allDomainsEnabled() {
    for (Domain domain : domains) {
      if (!selectedDomains.contains(domain)) {
        return false;
      }
    }
    return true;
  }

  public List<ExternalServerDomain> getChildren() {
    // Each call builds new wrapper objects, and servers that are not domain-based get no child
    // rows.
    if (info.getType().isDomainBased()) {
      ArrayList<ExternalServerDomain> domainList = new ArrayList<ExternalServerDomain>();
      for (Domain domain : domains) {
        ExternalServerDomain dom = new ExternalServerDomain(this, domain);
        domainList.add(dom);
      }
      return domainList;
    } else {
      return Collections.emptyList();
    }
  }

  public ExternalServer getParent() {
    return null;
  }

  public ExternalServer getServer() {
    return this;
  }
}

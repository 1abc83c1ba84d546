package com.talnolio.serversetup.investigator;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds which servers are installed at one folder.
 */
public class RuleSolver {

  private final File location;
  private final ServerRuleSet[] ruleSets;
  private final List<ContainerInfo> containerInfo = new ArrayList<ContainerInfo>();

  /**
   * With no rule sets the built-in ones ({@link ServerRuleSet#BUILT_IN}) apply.
   */
  public RuleSolver(File location, ServerRuleSet[] ruleSets) {
    this.location = location;
    this.ruleSets = ruleSets.length == 0 ? ServerRuleSet.BUILT_IN : ruleSets;
  }

  /**
   * Runs the rule sets against the folder; true when any of them recognised a server there.
   */
  public boolean solve() {
    containerInfo.clear();
    ServerDSLContext ctx = new ServerDSLContextImpl(location);
    for (ServerRuleSet ruleSet : ruleSets) {
      ContainerInfo info = ruleSet.match(ctx);
      if (info != null) {
        containerInfo.add(info);
      }
    }
    return !containerInfo.isEmpty();
  }

  /**
   * The servers the last solve found.
   */
  public List<ContainerInfo> getContainerInfo() {
    return containerInfo;
  }

}

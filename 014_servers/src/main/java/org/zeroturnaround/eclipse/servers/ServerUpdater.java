/*
 * Static helpers that turn JRebel on or off in domain configuration and write the resulting file
 * changes. The enable methods only compute ChangedFile lists through the modifier. Backups and
 * writing are separate calls, each on a new SimpleUpdater, so no state carries over between calls.
 */
package org.zeroturnaround.eclipse.servers;

import com.talnolio.serversetup.ide.Problems;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class ServerUpdater {

  public static List<ChangedFile> setJRebelEnabled(List<Domain> domains, Set<Domain> selectedDomains, AbstractModifier mod, ProgressMonitor monitor)
      throws IOException {
    JRebel jrebel = JRebel.getDefault();
    List<ChangedFile> changes = new ArrayList<ChangedFile>();

    for (Domain domain : domains) {
      // Each domain's target state comes from the set. With domains A and B and the selected set
      // {A}, A is enabled and B is disabled.
      boolean enable = selectedDomains.contains(domain);
      List<ChangedFile> domChanges = setJRebelEnabled(domain, mod, jrebel, enable, monitor);
      changes.addAll(domChanges);
    }
    return changes;
  }

  public static List<ChangedFile> setJRebelEnabled(Domain domain, AbstractModifier mod, JRebel jrebel, boolean enable, ProgressMonitor monitor)
      throws IOException {
    // The context is rooted at the domain's container root, and no extra properties are passed.
    ServerDSLContext context = new ServerDSLContextImpl(domain.containerInfo.getRoot());
    return mod.setJRebelEnabled(context, domain, jrebel, enable, new Properties(), monitor);
  }

  /**
   * Problems while writing come back in the returned object instead of being thrown.
   */
  public static Problems applyChanges(List<ChangedFile> changes) {
    return new SimpleUpdater().applyChanges(changes);
  }

  public static void addBackups(List<ChangedFile> changes) {
    new SimpleUpdater().addBackups(changes);
  }

  public static void removeBackups(List<ChangedFile> changes) {
    new SimpleUpdater().removeBackups(changes);
  }

}

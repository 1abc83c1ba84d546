/*
 * Adapts external servers and their domains to the JRebel launchable interface by reading and
 * changing server configuration through the container's modifier. isJRebelEnabled asks the
 * modifier about each domain and combines the answers for a domain-based server. setJRebelEnabled
 * records the selection on the ExternalServer and fills in a Java home. It then collects, backs up
 * and applies the file changes through ServerUpdater. Logging and JVM queries are not supported.
 */
package org.zeroturnaround.eclipse.servers;

import com.talnolio.serversetup.ide.Problems;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class RebelExternalServer implements IRebelLaunchable<IServerOrDomain, IServerOrDomain> {

  private static final RebelLog log = RebelLog.getInstance(RebelExternalServer.class);

  public boolean isJRebelEnabled(IServerOrDomain launchable) {
    if (launchable instanceof ExternalServer) {
      ExternalServer server = (ExternalServer) launchable;
      if (server.getInfo().getType().isDomainBased()) {
        // The &= checks every domain without stopping early. For domain A enabled and domain B
        // not, true & true & false gives false, while a domain-based server with no domains gives
        // true.
        boolean allEnabled = true;
        for (ExternalServerDomain domain : server.getChildren()) {
          allEnabled &= isJRebelEnabled(domain);
        }
        return allEnabled;
      } else {
        // A fresh modifier is made on each call instead of reusing the one the server holds.
        AbstractModifier modifier = ModifierFactory.getInstance().make(server.getInfo());
        try {
          // A server that is not domain-based is judged by its first domain alone.
          if (modifier != null && modifier.isJRebelEnabled(server.getDomains().get(0), JRebel.getDefault())) {
            return true;
          } else {
            return false;
          }
        } catch (IOException e) {
          // just fall through
        }
      }
    }
    // An IOException above skips to here, and since an ExternalServer is not a domain, it ends at
    // the final false.
    if (launchable instanceof ExternalServerDomain) {
      ExternalServerDomain domain = (ExternalServerDomain) launchable;
      ExternalServer server = domain.getParent();
      AbstractModifier modifier = ModifierFactory.getInstance().make(server.getInfo());
      try {
        if (modifier != null && modifier.isJRebelEnabled(domain.getDomain(), JRebel.getDefault())) {
          return true;
        } else {
          return false;
        }
      } catch (IOException e) {
        return false;
      }
    }
    return false;
  }

  public void setJRebelEnabled(IServerOrDomain workingCopy, boolean enable) throws CoreException {
    ExternalServer server = null;
    List<Domain> domainsToUpdate = new ArrayList<Domain>();

    if (workingCopy instanceof ExternalServer) {
      server = (ExternalServer) workingCopy;
      // A server node toggles every one of its domains, while a domain node toggles only itself
      // through its parent server.
      for (Domain domain : server.getDomains()) {
        server.setDomainSelected(domain, enable);
        domainsToUpdate.add(domain);
      }
    }

    if (workingCopy instanceof ExternalServerDomain) {
      ExternalServerDomain domain = (ExternalServerDomain) workingCopy;
      server = domain.getParent();
      server.setDomainSelected(domain.getDomain(), enable);
      domainsToUpdate.add(domain.getDomain());
    }

    for (Domain domain : domainsToUpdate) {
      // A domain with no chosen Java home takes the detected one before its configuration is
      // written.
      if (!domain.selectedJavaHome.isDefined()) {
        domain.selectedJavaHome = domain.detectedJavaHome;
      }
    }

    updateDomains(domainsToUpdate, enable, server);
  }

  /**
   * Changes for all domains are collected first, then backed up and applied together. An
   * IOException while collecting is logged and thrown as a CoreException, and nothing is written.
   * A problem while writing is thrown with its message.
   */
  private void updateDomains(List<Domain> domainsToUpdate, boolean enable, ExternalServer server) throws CoreException {
    JRebel jrebel = JRebel.getDefault();
    List<ChangedFile> changes = new ArrayList<ChangedFile>();

    try {
      for (Domain domain : domainsToUpdate) {
        // No progress is reported. Each call returns the file edits for one domain, and writing
        // happens only after all domains are collected.
        List<ChangedFile> domChanges = ServerUpdater.setJRebelEnabled(domain, server.getMod(), jrebel, enable, ProgressMonitor.NONE);
        changes.addAll(domChanges);
      }

      ServerUpdater.addBackups(changes);
      Problems problems = ServerUpdater.applyChanges(changes);
      // Warnings fail the update just as errors do, and only the first problem's message is
      // reported.
      if (problems.hasErrors() || problems.hasWarnings()) {
        throw RebelPlugin.createCoreException(problems.getProblems().get(0).message);
      }
    } catch (IOException e) {
      log.error(e);
      throw RebelPlugin.createCoreException(e.toString());
    }
  }

  /**
   * Not supported for external servers, so callers must not use the logging or JVM methods.
   */
  public boolean isLoggingEnabled(IServerOrDomain launchable) {
    throw new UnsupportedOperationException();
  }

  public void setLoggingEnabled(IServerOrDomain workingCopy, boolean enable) throws CoreException {
    throw new UnsupportedOperationException();
  }

  public JavaVM getJVM(IServerOrDomain launchable) throws CoreException {
    throw new UnsupportedOperationException();
  }

}

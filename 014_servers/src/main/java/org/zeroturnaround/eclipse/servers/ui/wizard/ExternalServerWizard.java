/*
 * Holds the state that the setup wizard's three pages share: the detected container, its domains,
 * the modifier made for it, the chosen domains and the pending file changes. Fields are
 * package-private so pages in this package read and write them directly. Finish is enabled only
 * while changes is set, and finishing applies those changes, recording container and selected
 * domains as the result only when no error or warning comes back. Passing a stored server through
 * setInitial restores its domains and may start the wizard on the domain page.
 */
package org.zeroturnaround.eclipse.servers.ui.wizard;

import com.talnolio.serversetup.ide.Problem;
import com.talnolio.serversetup.ide.Problems;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.model.Domains;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.zeroturnaround.eclipse.servers.ServerUpdater;
import org.zeroturnaround.eclipse.util.RelativePathUtil;

/**
 * JRebel configuration for external server.
 */
public class ExternalServerWizard extends Wizard {

  ContainerInfo containerInfo;
  private List<Domain> domains;
  AbstractModifier modifier;
  /**
   * Null except after the confirm page has prepared a list; canFinish and performFinish depend on
   * that.
   */
  List<ChangedFile> changes;

  /**
   * Selection is kept by Domain object, not by index; getSelectedDomains filters it against the
   * current domains list.
   */
  Set<Domain> selectedDomains = new HashSet<Domain>();
  ServerWithDomains initial;
  private ServerWithDomains result;

  public ExternalServerWizard() {
    setWindowTitle("Configure External Server");
    // Needed so pages can run work through getContainer().run with a progress monitor.
    setNeedsProgressMonitor(true);
  }

  /**
   * Edits a stored server: setDetectedContainer keeps its stored domains, selected and with their
   * JRE choice.
   */
  public void setInitial(final ServerWithDomains initial) {
    this.initial = initial;
    // Runs after initial is set, so setDetectedContainer recognises the stored container and
    // restores its domains.
    setDetectedContainer(initial.info);
  }

  public ServerWithDomains getResult() {
    return result;
  }

  /**
   * With no container there is no modifier and the domain list is empty. The selection is cleared
   * either way, except that the stored server's domains take the place of the detected ones at the
   * same location and stay selected.
   */
  public void setDetectedContainer(ContainerInfo containerInfo) {
    this.containerInfo = containerInfo;
    if (containerInfo != null) {
      modifier = ModifierFactory.getInstance().make(containerInfo);
      domains = Domains.getDomains(containerInfo);
    }
    else {
      modifier = null;
      domains = Collections.emptyList();
    }
    selectedDomains.clear();
    // Identity, not equality: only the stored ContainerInfo object itself restores domains.
    // Example: detected domains at locations A and B with a stored domain at B give [A, stored B],
    // with stored B selected; stored domains at undetected locations are dropped.
    if (initial != null && containerInfo == initial.info) {
      for (Domain stored : initial.domains) {
        for (int i = 0; i < domains.size(); i++) {
          if (domains.get(i).location.equals(stored.location)) {
            domains.set(i, stored);
            selectedDomains.add(stored);
          }
        }
      }
    }
  }

  public List<Domain> getDomains() {
    return domains;
  }

  public List<Domain> getSelectedDomains() {
    // Keeps the order of the current domains list and leaves out selected objects that are not in
    // it.
    List<Domain> selDomains = new ArrayList<Domain>();
    for (Domain domain : domains) {
      if (selectedDomains.contains(domain)) {
        selDomains.add(domain);
      }
    }
    return selDomains;
  }

  public void setDomainSelected(Domain domain, boolean selected) {
    if (selected) {
      selectedDomains.add(domain);
    }
    else {
      selectedDomains.remove(domain);
    }
  }

  public boolean isDomainSelected(Domain domain) {
    return selectedDomains.contains(domain);
  }

  public File getServerRoot() {
    // Only valid once a container is set.
    return containerInfo.getRoot();
  }

  public String getServerRootRelativePath(File path) {
    return RelativePathUtil.getRelativePath(getServerRoot(), path);
  }

  public void setBackups(boolean backups) {
    // Removes first and then adds only when requested, so the call can be repeated with either
    // value; changes must be set beforehand.
    ServerUpdater.removeBackups(changes);
    if (backups) {
      ServerUpdater.addBackups(changes);
    }
  }


  @Override
  public void addPages() {
    // Order matters: getStartingPage takes pages 0 and 1 as the location and domain pages.
    addPage(new SelectServerLocationWizardPage());
    addPage(new SelectDomainWizardPage());
    addPage(new ConfirmChangesWizardPage());
  }

  /**
   * Returns the first page whose control is currently visible, or null; every page's control must
   * already exist, since getControl is dereferenced.
   */
  public ExternalServerWizardPage getPreviousPage() {
    for (IWizardPage page : getPages()) {
      if (page.getControl().isVisible()) {
        return (ExternalServerWizardPage) page;
      }
    }
    return null;
  }

  @Override
  public IWizardPage getStartingPage() {
    // Editing a stored server: refresh the location page with the restored container and skip to
    // the domain page when that page is already complete.
    if (initial == null) {
      return super.getStartingPage();
    }
    else {
      SelectServerLocationWizardPage locationPage = ((SelectServerLocationWizardPage)getPages()[0]);
      locationPage.updateDetectedContainer(containerInfo);
      if (locationPage.isPageComplete()) {
        return getPages()[1];
      }
      else {
        return locationPage;
      }
    }
  }

  @Override
  public boolean canFinish() {
    if (changes != null) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean performFinish() {
    if (changes == null) {
      return false;
    }

    Problems problems = ServerUpdater.applyChanges(changes);
    // Warnings block finishing just like errors; only the first problem is shown, as a message on
    // the current page, and the wizard stays open.
    if (problems.hasErrors() || problems.hasWarnings()) {
      ExternalServerWizardPage currentPage = (ExternalServerWizardPage) getContainer().getCurrentPage();
      Problem problem = problems.getProblems().get(0);
      currentPage.setMessage(problem.message, currentPage.problemLevel(problem.level));
      return false;
    }
    else {
      // Built only after the changes apply with no problems, with domains in list order.
      result = new ServerWithDomains(containerInfo, getSelectedDomains());
      return true;
    }
  }

}

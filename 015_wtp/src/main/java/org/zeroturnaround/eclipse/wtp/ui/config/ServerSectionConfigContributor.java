/*
 * Contributes a collapsible "Servers" section to a JRebel configuration form and exposes the
 * server buttons of the RebelServersSection it hosts. Under MyEclipse, all three methods do
 * nothing: creation is skipped, disposal is skipped and the container lookup returns null.
 */
package org.zeroturnaround.eclipse.wtp.ui.config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.zeroturnaround.eclipse.config.extension.IRebelConfigSectionProvider;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;

public class ServerSectionConfigContributor implements IRebelConfigSectionProvider {

  /**
   * Assigned only in createSections, so it stays null before that call and under MyEclipse.
   */
  private RebelServersSection rebelServersSection;

  public ServerSectionConfigContributor() {
  }

  public void createSections(FormToolkit toolkit, Composite parent) {
    // The same MyEclipse check guards dispose and getServerButtonsContainer, keeping them off the
    // never-assigned field.
    if (EnvironmentUtil.isMyEclipse())
      return;

    Section sctnServers = toolkit.createSection(parent, Section.TWISTIE | Section.EXPANDED | Section.DESCRIPTION | Section.TITLE_BAR);
    sctnServers.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    sctnServers.setSize(346, 84);
    sctnServers.setDescription("Manage JRebel on the Java EE servers.");
    toolkit.paintBordersFor(sctnServers);
    sctnServers.setText("Servers");
    sctnServers.setExpanded(true);

    Composite composite = toolkit.createComposite(sctnServers, SWT.NONE);
    toolkit.paintBordersFor(composite);
    sctnServers.setClient(composite);
    composite.setLayout(new FillLayout(SWT.HORIZONTAL));

    // Placed in a horizontal FillLayout, so the servers section fills the section's client area.
    rebelServersSection = new RebelServersSection(composite, 0);
    toolkit.adapt(rebelServersSection);
    toolkit.paintBordersFor(rebelServersSection);
  }

  public void dispose() {
    if (EnvironmentUtil.isMyEclipse())
      return;

    // Requires createSections to have run first; otherwise the field is null.
    rebelServersSection.dispose();
  }

  public Composite getServerButtonsContainer() {
    if (EnvironmentUtil.isMyEclipse())
      return null;

    // Callers must handle null, which is returned under MyEclipse.
    return rebelServersSection.getServerButtonsContainer();
  }

}

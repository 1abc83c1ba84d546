/*
 * Contributes a "Servers" form section that hosts a RebelServersSection to the JRebel
 * configuration page. On MyEclipse, createSections returns before building anything, so
 * rebelServersSection stays null. For that reason, dispose and getServerButtonsContainer repeat
 * the same environment check before using it.
 */
package org.zeroturnaround.eclipse.wtp.config;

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
   * Set only by createSections, and it remains null on MyEclipse.
   */
  private RebelServersSection rebelServersSection;

  public ServerSectionConfigContributor() {
  }
  public void createSections(FormToolkit toolkit, Composite parent) {
    if (EnvironmentUtil.isMyEclipse()) { // The servers section is not shown on MyEclipse
      return;
    }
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

    rebelServersSection = new RebelServersSection(composite, SWT.NONE);
    toolkit.adapt(rebelServersSection);
    toolkit.paintBordersFor(rebelServersSection);
  }


  @Override
  public void dispose() {
    // Same check as createSections, because the section was never created on MyEclipse and
    // disposing it would fail.
    if (EnvironmentUtil.isMyEclipse()) {
      return;
    }
    rebelServersSection.dispose();
  }
  public Composite getServerButtonsContainer() {
    // Callers must handle null here on MyEclipse.
    if (EnvironmentUtil.isMyEclipse()) {
      return null;
    }
    return rebelServersSection.getServerButtonsContainer();
  }
}

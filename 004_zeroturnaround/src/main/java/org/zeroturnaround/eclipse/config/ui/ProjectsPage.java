/*
 * Builds a page laid out as a grid of three equal columns. The left two columns hold an expanded,
 * collapsible "Projects" section that wraps a ProjectsSection tree. The section gets the config
 * view's form so it can show messages there. The toolkit field is disposed along with the page.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

public class ProjectsPage extends AbstractPage {

  /**
   * Create the page.
   * @param parent - the parent component.
   * @param configView - the config view.
   */
  public ProjectsPage(Composite parent, final IRebelConfigView configView) {
    super(parent, 0, configView, "Projects");
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        // Frees the toolkit's resources when the page is disposed.
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    {
      // Three equal-width columns; the left column spans two, so it takes two thirds of the width.
      GridLayout gridLayout = new GridLayout(3, true);
      gridLayout.horizontalSpacing = 10;
      setLayout(gridLayout);
    }
    {
      Composite leftColumn = toolkit.createComposite(this, 0);
      leftColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
      toolkit.paintBordersFor(leftColumn);
      {
        GridLayout gl_leftColumn = new GridLayout(1, false);
        gl_leftColumn.verticalSpacing = 10;
        leftColumn.setLayout(gl_leftColumn);
      }
      {
        final Section sctnProjects = toolkit.createSection(leftColumn, Section.EXPANDED | Section.TWISTIE | Section.TITLE_BAR);
        GridData gd_sctnApplicationsAndModules = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // heightHint asks the layout for 400 pixels of height, while grabbing extra space still
        // lets the section grow.
        gd_sctnApplicationsAndModules.heightHint = 400;
        sctnProjects.setLayoutData(gd_sctnApplicationsAndModules);
        sctnProjects.setSize(167, 193);
        toolkit.paintBordersFor(sctnProjects);
        sctnProjects.setText("Projects");
        sctnProjects.setExpanded(true);
        {
          Composite projectsComp = toolkit.createComposite(sctnProjects, SWT.NONE);
          toolkit.paintBordersFor(projectsComp);
          // setClient makes projectsComp the section body, shown or hidden as the twistie expands
          // or collapses.
          sctnProjects.setClient(projectsComp);
          // FillLayout lets the single ProjectsSection child fill the whole client area.
          projectsComp.setLayout(new FillLayout(SWT.HORIZONTAL));
          final ProjectsSection projectsSection = new ProjectsSection(projectsComp, 0, configView.getForm());
          toolkit.adapt(projectsSection);
          toolkit.paintBordersFor(projectsSection);
        }
      }
    }
  }
}

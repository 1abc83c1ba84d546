/*
 * Builds a four-column grid of all Java projects from every working set: a header, one row per
 * project, and a footer hint below the grid. Projects are gathered, sorted by name without regard
 * to case, and deduplicated, so a project in several working sets shows once. Each row's selection
 * listener toggles the footer, which shows only while at least one row has remote server support
 * selected. With no projects, the grid shows just a white "No Java projects found." message.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkingSet;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.config.ui.tools.SwtTools;
import org.zeroturnaround.eclipse.config.ui.widgets.JRebelConfigurationGrid;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedIcon;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextLabel;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

public class ProjectsGrid extends JRebelConfigurationGrid {
  public static final String ENABLE_JREBEL_TOOLTIP = "Enable or disable JRebel. Generates or removes rebel.xml.";
  public static final String ENABLE_REMOTE_TOOLTIP = "Enable or disable JRebel remote server support. Generates or removes rebel-remote.xml.";

  /**
   * Sorts projects by name.
   */
  private static class NameComparator implements Comparator<IProject> {
    /**
     * Case-insensitive, so "alpha" sorts before "Beta".
     */
    public int compare(IProject o1, IProject o2) {
      String name1 = o1.getName();
      String name2 = o2.getName();
      return name1.compareToIgnoreCase(name2);
    }
  }

  private final Set<IProject> projectsSet;
  private final List<ProjectsGridRow> projectRows = new ArrayList<ProjectsGridRow>();
  private ZtLabel footer;

  public ProjectsGrid(Composite parent) {
    super(parent, 4);

    // Read once at construction; the grid does not refresh if projects change later.
    projectsSet = readJavaProjects();

    if (projectsSet.isEmpty()) {
      container.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
      new Label(container, SWT.NONE).setText("No Java projects found.");
    } else {
      addHeader(container);
      addRows(container);
      SwtTools.addSpacing(container.getParent());// add spacing between table and text area 
      addFooter(container);
    }
  }

  private Set<IProject> readJavaProjects() {
    List<IProject> toSort = new ArrayList<IProject>();

    for (IWorkingSet workingSet : ProjectModel.getWorkingSets()) {
      IProject[] projects = ProjectModel.getAllJavaProjectsIn(workingSet);
      Collections.addAll(toSort, projects);
    }

    Collections.sort(toSort, new NameComparator());
    // LinkedHashSet drops repeated projects but keeps the sorted order of first appearances.
    return new LinkedHashSet<IProject>(toSort);
  }

  /**
   * Fills the four columns: title, spacer, then the JRebel and remote-server icons that head the
   * two checkbox columns.
   */
  private void addHeader(Composite parent) {
    //create header row
    new SpacedTextLabel(parent, 22).setText("Projects");
    
    addSpacerHeaderCell(parent);
    
    new SpacedIcon(parent, "org.zeroturnaround.eclipse", "icons/jrebel_16x16.png", 22, ENABLE_JREBEL_TOOLTIP);
    new SpacedIcon(parent, "org.zeroturnaround.eclipse", "/icons/zt-cloud-icon.png", 22, ENABLE_REMOTE_TOOLTIP);
  }

  private void addRows(Composite parent) {
    ProjectsGridGroupRow groupRow = null;
    // A group row is created before the project rows only when there are more than five, e.g. six
    // projects get one.
    if (projectsSet.size() > 5) {
      groupRow = new ProjectsGridGroupRow(parent);
    }

    for (IProject project : projectsSet) {
      ProjectsGridRow row = new ProjectsGridRow(parent, project);
      projectRows.add(row);

      row.addSelectionChangedListener(new ProjectsGridRow.SelectionChangeListener() {
        public void onSelectionChanged() {
          // Reads footer at event time; it is assigned only in addFooter, after the rows are
          // built.
          footer.setVisible(isRemoteConfiguredOnAnyProject());
        }
      });
    }

    if (groupRow != null) {
      groupRow.setProjectRows(projectRows);
    }
  }

  private void addFooter(Composite parent) {
    // Placed in the grid's parent, not the grid, so it sits below the table rather than taking a
    // grid cell.
    footer = new ZtLabel(parent.getParent()).text("Next \u2192 press").image("/icons/zt-cloud-icon.png", "org.zeroturnaround.eclipse")
        .text("on toolbar to synchronize your projects.");
    footer.setVisible(isRemoteConfiguredOnAnyProject());
  }

  /**
   * Stops at the first row with the remote checkbox selected; an empty row list yields false.
   */
  private boolean isRemoteConfiguredOnAnyProject() {
    for (ProjectsGridRow row : projectRows) {
      if (row.getRemoteServerSupportCheckboxSelection()) {
        return true;
      }
    }

    return false;
  }
}

/*
 * Builds the header row of a projects grid: a label, a white spacer and two check boxes, one for
 * the agent column and one for the remote server support column. A click on either box pushes its
 * new state to every row given through setProjectRows. Every row change recomputes both boxes, so
 * a box shows ticked only while all rows have that column ticked. The row list is empty until
 * setProjectRows is called, so clicks before then change no row.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedButton;
import org.zeroturnaround.eclipse.config.ui.widgets.SpacedTextAndStatusLabel;
import org.zeroturnaround.eclipse.config.ui.widgets.Spacer;

/**
 * The first row of a long projects grid: its two check boxes switch the same column of every
 * project row, and show ticked while every project row is ticked.
 */
public class ProjectsGridGroupRow {

  private final Composite parent;
  private final SpacedButton allEnabledCheckbox;
  private final SpacedButton allRemoteCheckbox;
  /**
   * Starts empty so that clicks and updates work before setProjectRows; with no rows, both boxes
   * come out ticked because the AND over zero rows stays true.
   */
  private List<ProjectsGridRow> rows = List.of();

  public ProjectsGridGroupRow(Composite parent) {
    this.parent = parent;
    new SpacedTextAndStatusLabel(parent).setText("All projects");
    new Spacer(parent, SWT.COLOR_WHITE);
    allEnabledCheckbox = createCheckbox(ProjectsGrid.ENABLE_JREBEL_TOOLTIP,
        "Are you sure you want to disable the agent for all projects?",
        (row, enable) -> row.enableDisableJRebel(enable, false));
    allRemoteCheckbox = createCheckbox(ProjectsGrid.ENABLE_REMOTE_TOOLTIP,
        "Are you sure you want to disable remote server support for all projects?",
        (row, enable) -> row.enableDisableRemoteServerSupport(enable, false));
  }

  /**
   * A click sets every row the same way; switching off asks first.
   */
  private SpacedButton createCheckbox(String tooltip, final String disableQuestion, final BiConsumer<ProjectsGridRow, Boolean> setRow) {
    final SpacedButton checkbox = new SpacedButton(parent, SWT.CHECK, tooltip);
    checkbox.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // SWT has already flipped the box when this runs, so its selection is the state the user
        // asked for.
        boolean enable = checkbox.getSelection();
        // When userConfirms returns false, no row is changed.
        if (ProjectsGridRow.userConfirms(parent.getShell(), disableQuestion, checkbox)) {
          for (ProjectsGridRow row : rows) {
            setRow.accept(row, enable);
          }
        }
        // Runs even after a refusal, so the box goes back to what the rows actually show.
        updateCheckboxes();
      }
    });
    return checkbox;
  }

  public void setProjectRows(List<ProjectsGridRow> projectRows) {
    rows = projectRows;
    for (ProjectsGridRow row : rows) {
      // Each row change re-derives both header boxes from all rows.
      row.addSelectionChangedListener(new ProjectsGridRow.SelectionChangeListener() {
        public void onSelectionChanged() {
          // Rows can report changes after the grid is disposed; this check keeps updateCheckboxes
          // away from disposed widgets.
          if (!parent.isDisposed()) {
            updateCheckboxes();
          }
        }
      });
    }
    updateCheckboxes();
  }

  private void updateCheckboxes() {
    boolean allEnabled = true;
    boolean allRemote = true;
    for (ProjectsGridRow row : rows) {
      // AND across rows: one unticked row unticks the header box. For example, rows ticked, ticked
      // and unticked give false.
      allEnabled &= row.getJRebelEnabledCheckboxSelection();
      allRemote &= row.getRemoteServerSupportCheckboxSelection();
    }
    allEnabledCheckbox.setSelection(allEnabled);
    allRemoteCheckbox.setSelection(allRemote);
  }
}

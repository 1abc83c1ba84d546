/*
 * Builds the "Projects" page: a scrollable list of project rows on the left and a fixed help panel
 * on the right, laid out as two grid columns. The contents are built once in the constructor.
 * updateContent rebuilds them from scratch by disposing every child and running createPageContents
 * again. The toolkit inherited from AbstractPage is disposed together with the page.
 */
package org.zeroturnaround.eclipse.config.ui.projects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.config.ui.AbstractPage;
import org.zeroturnaround.eclipse.config.ui.IRebelConfigView;
import org.zeroturnaround.eclipse.config.util.BoldLabel;
import org.zeroturnaround.eclipse.ui.swt.ScrollBars;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;

public class ProjectsPage extends AbstractPage {

  public ProjectsPage(Composite rebelConfigComposite, IRebelConfigView rebelConfigView) {
    super(rebelConfigComposite, SWT.NONE, rebelConfigView, "Projects");
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    createPageContents();
  }

  private void createPageContents() {

    // This runs again on every updateContent, so everything it creates must be a child of this
    // page for clearContents to remove it.
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);

    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.horizontalSpacing = 10;
    setLayout(gridLayout);

    Composite leftColumn = toolkit.createComposite(this, SWT.NONE);
    GridData leftColumnLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
    // The left column does not take extra width but never shrinks below 650 pixels; the right
    // column, created with grabExcessHorizontal set to true, takes the remaining space.
    leftColumnLayoutData.minimumWidth = 650;
    leftColumn.setLayoutData(leftColumnLayoutData);
    toolkit.paintBordersFor(leftColumn);
    GridLayout gl_leftColumn = new GridLayout(1, false);
    gl_leftColumn.verticalSpacing = 10;
    leftColumn.setLayout(gl_leftColumn);

    createContents(leftColumn);

    Composite rightColumn = toolkit.createComposite(this, SWT.NONE);

    GridLayout rightColumnLayout = new GridLayout(1, false);
    rightColumnLayout.marginHeight = 20;
    rightColumnLayout.marginWidth = 20;

    rightColumn.setLayout(rightColumnLayout);
    GridData rightColumnLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    rightColumn.setLayoutData(rightColumnLayoutData);

    createIntroductionPanel(rightColumn);
  }

  private void createContents(Composite outerParent) {
    // Everything below goes into the scrolled content, and contentsChanged is called only after
    // the grid exists so the scroll area measures its final size.
    ScrollBars scrollBars = new ScrollBars(outerParent, SWT.V_SCROLL | SWT.H_SCROLL);
    Composite content = scrollBars.content;

    new BoldLabel(content, "Configure projects and applications for JRebel");
    // An empty label serves as a spacer row between the heading and the grid.
    new Label(content, SWT.NONE);

    new ProjectsGrid(content);

    scrollBars.contentsChanged();
  }

  private void createIntroductionPanel(Composite outerParent) {
    Composite parent = new Composite(outerParent, SWT.NONE);

    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 20;
    layout.marginWidth = 20;

    // The help panel sits in the top-right corner of its column.
    GridData gridData = new GridData(SWT.RIGHT, SWT.TOP, true, true, 1, 1);
    parent.setLayout(layout);
    parent.setLayoutData(gridData);
    parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

    new ZtLabel(parent).bold("Configuring projects with JRebel");

    new ZtLabel(parent)
    .text("Select").image("icons/jrebel_16x16.png", "org.zeroturnaround.eclipse")
    .text(" to enable JRebel for the project. This will add").newline()
    .text("the rebel.xml configuration file to the project.");

    new ZtLabel(parent)
    .text("Select").image("/icons/zt-cloud-icon.png", "org.zeroturnaround.eclipse")
    .text(" to enable remote server support for the project.").newline()
    .text("This will add rebel-remote.xml to the project.");

    new ZtLabel(parent)
    .text("Press ").image("icons/edit_16x16.png", "org.zeroturnaround.eclipse.config")
    .text(" to configure JRebel settings for this project.");
  }

  @Override
  public void updateContent() {
    // The page is rebuilt rather than updated in place, so any widget state not stored in the
    // projects themselves is lost.
    clearContents();
    createPageContents();
    pack();
  }

  private void clearContents() {
    // This disposes both columns and everything in them; pack then resizes the page to its emptied
    // contents before new ones are added.
    for (Control control : getChildren()) {
      control.dispose();
    }
    pack();
  }

}

/*
 * Base for the settings tables: it makes a child composite with a GridLayout of the given column
 * count and 1 px spacing. Subclasses add cells to container in row order, so each row must supply
 * exactly numberOfColumns cells.
 */
package org.zeroturnaround.eclipse.config.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

public class JRebelConfigurationGrid {
  protected final Composite container;
  protected final int numberOfColumns;

  public JRebelConfigurationGrid(Composite parent, int w) {
    super();
    this.numberOfColumns = w;
    container = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.horizontalSpacing = 1;
    layout.verticalSpacing = 1;
    layout.numColumns = w;
    container.setLayout(layout);
    // The gray shows through the 1 px gaps between cells that paint their own backgrounds, so it
    // draws the grid lines.
    container.setBackground(ResourceManager.getColor(SWT.COLOR_GRAY));
  }


  /**
   * Fills one header cell when a column has no heading.
   */
  protected void addSpacerHeaderCell(Composite parent) {
    new Spacer(parent, SWT.COLOR_WIDGET_BACKGROUND);
  }

}

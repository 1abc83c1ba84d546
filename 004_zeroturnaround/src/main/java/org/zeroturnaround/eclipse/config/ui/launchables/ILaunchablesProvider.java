package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.swt.graphics.Image;
import org.zeroturnaround.eclipse.launching.IBoundRebelLaunchable;
import org.zeroturnaround.eclipse.launching.IRebelLaunchable;

/**
 * Supplies one kind of launchables (L, changed through working copies WC) to a
 * {@link RebelLaunchablesTable}: the rows, their tree shape, their labels and their adaptors.
 */
public interface ILaunchablesProvider<L, WC> {

  L[] getLaunchables();

  boolean isLaunchableType(Object object);

  /**
   * The adaptor that reads and changes the launchable, or null when it cannot be set up.
   */
  IRebelLaunchable<L, WC> getAdapter(L launchable);

  IBoundRebelLaunchable<L, WC> bind(IRebelLaunchable<L, WC> adapter, L launchable);

  boolean hasChildren(L launchable);

  L[] getChildren(L launchable);

  L getParent(L launchable);

  String getLabel(L launchable);

  Image getImage(L launchable);

  /**
   * Opens the launchable's own editor, e.g. when its row is double-clicked.
   */
  void openLaunchableUI(RebelLaunchablesTable<L, WC> table, L launchable);

}

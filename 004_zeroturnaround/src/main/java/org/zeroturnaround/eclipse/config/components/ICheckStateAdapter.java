package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Both sides of a checkbox viewer's check state: what a row shows, and what a click on it does.
 */
public interface ICheckStateAdapter extends ICheckStateProvider, ICheckStateListener {

  @Override
  default boolean isGrayed(Object element) {
    return false;
  }

}

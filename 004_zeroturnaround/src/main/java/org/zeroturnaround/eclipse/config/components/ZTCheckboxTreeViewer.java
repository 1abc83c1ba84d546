package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A checkbox tree whose check marks come from an {@link ICheckStateAdapter} each time a row is
 * refreshed, and whose clicks go to the same adapter.
 */
public class ZTCheckboxTreeViewer extends CheckboxTreeViewer {

  public ZTCheckboxTreeViewer(Composite parent, int style) {
    super(parent, style);
  }

  public void setCheckStateAdapter(ICheckStateAdapter adapter) {
    setCheckStateProvider(adapter);
    addCheckStateListener(adapter);
  }

}

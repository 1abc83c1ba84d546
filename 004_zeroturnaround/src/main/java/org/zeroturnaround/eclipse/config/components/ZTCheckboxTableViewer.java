package org.zeroturnaround.eclipse.config.components;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * A checkbox table whose check marks come from an {@link ICheckStateAdapter} each time a row is
 * refreshed, and whose clicks go to the same adapter.
 */
public class ZTCheckboxTableViewer extends CheckboxTableViewer {

  public ZTCheckboxTableViewer(Composite parent, int style) {
    super(new Table(parent, SWT.CHECK | style));
  }

  public void setCheckStateAdapter(ICheckStateAdapter adapter) {
    setCheckStateProvider(adapter);
    addCheckStateListener(adapter);
  }

}

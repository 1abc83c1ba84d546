/*
 * Contract for contributors that add sections to a form body, expose a server-buttons container
 * and release resources.
 */
package org.zeroturnaround.eclipse.config.extension;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public interface IRebelConfigSectionProvider {
  void createSections(FormToolkit toolkit, Composite body);

  void dispose();

  Composite getServerButtonsContainer();
}

/*
 * Supplies the text, icon, colour and tooltip for each row of the launchables tree column, passing
 * launchable elements to the provider for their label and image. The NO_LAUNCHABLES placeholder
 * gets a hint text in dark gray. Launchables for which the provider has no adapter are also grayed
 * out.
 */
package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.SWTResourceManager;

public class LaunchablesColumnLabelProvider<L, WC> extends ColumnLabelProvider {
  private final ILaunchablesProvider<L, WC> provider;

  public LaunchablesColumnLabelProvider(ILaunchablesProvider<L, WC> provider) {
    this.provider = provider;
  }

  @Override
  public String getText(Object element) {
    // The placeholder is matched by identity and checked before isLaunchableType, so it always
    // shows the hint text.
    if (element == RebelLaunchablesTable.NO_LAUNCHABLES) {
      return getNoLaunchablesText();
    } else if (provider.isLaunchableType(element)) {
      return provider.getLabel((L)element);
    } else {
      // Any other element falls back to toString(), and null becomes an empty string rather than
      // failing.
      return element == null ? "" : element.toString();
    }
  }

  @Override
  public Image getImage(Object element) {
    // Non-launchables, including the placeholder, get no icon because this returns null.
    if (provider.isLaunchableType(element)) {
      return provider.getImage((L)element);
    }
    return null;
  }

  @Override
  public Color getForeground(Object element) {
    if (element == RebelLaunchablesTable.NO_LAUNCHABLES) {
      return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
    } else if (provider.isLaunchableType(element)) {
      // A null colour leaves the viewer's default foreground. The adapter comes straight from
      // provider.getAdapter on every call, not from the table's cache.
      if (provider.getAdapter((L)element) != null) {
        return null;
      } else {
        return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
      }
    } else {
      return SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
    }
  }

  protected String getNoLaunchablesText() {
    return "Click Add... to configure servers";
  }
  
  @Override
  public String getToolTipText(Object element) {
    // The same hint is returned for every element, including the placeholder.
    return "Right click to see more options";
  }
  
  @Override
  public boolean useNativeToolTip(Object object) {
    return true;
  }
}

package org.zeroturnaround.eclipse.config.ui.launchables;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The tree of a {@link RebelLaunchablesTable}: the provider's launchables under {@link #ROOT}, or
 * the {@link RebelLaunchablesTable#NO_LAUNCHABLES} row when there are none.
 */
public class LaunchablesContentProvider<L, WC> implements ITreeContentProvider {

  /**
   * The viewer input that stands for all launchables of the provider.
   */
  public static final Object ROOT = new Object();

  private final ILaunchablesProvider<L, WC> provider;

  public LaunchablesContentProvider(ILaunchablesProvider<L, WC> provider) {
    this.provider = provider;
  }

  @Override
  public Object[] getElements(Object inputElement) {
    if (inputElement != ROOT) {
      return new Object[0];
    }
    L[] launchables = provider.getLaunchables();
    return launchables.length == 0 ? new Object[] { RebelLaunchablesTable.NO_LAUNCHABLES } : launchables;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object[] getChildren(Object parentElement) {
    return provider.isLaunchableType(parentElement) ? provider.getChildren((L) parentElement) : new Object[0];
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getParent(Object element) {
    return provider.isLaunchableType(element) ? provider.getParent((L) element) : null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean hasChildren(Object element) {
    return provider.isLaunchableType(element) && provider.hasChildren((L) element);
  }

}

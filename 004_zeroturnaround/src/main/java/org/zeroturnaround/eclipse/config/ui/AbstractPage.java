package org.zeroturnaround.eclipse.config.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * One tab of the configuration view. Each page has a toolkit of its own, which the page disposes
 * when it is disposed.
 */
public abstract class AbstractPage extends Composite {

  protected final FormToolkit toolkit;
  protected final IRebelConfigView configView;
  /**
   * Composites the page owns and disposes itself.
   */
  protected final List<Composite> disposables = new ArrayList<Composite>();
  private final String pageTitle;

  public AbstractPage(Composite parent, int style, IRebelConfigView configView, String pageTitle) {
    super(parent, style);
    this.toolkit = new FormToolkit(getDisplay());
    this.configView = configView;
    this.pageTitle = pageTitle;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  /**
   * Called each time the page's tab is selected.
   */
  public void onTabSelected() {
  }

  /**
   * Called each time the configuration perspective is activated, so the page can show what changed
   * meanwhile.
   */
  public void updateContent() {
  }

}

/*
 * Hyperlink listener that opens the link's href in the external browser. It keeps no state, so a
 * single shared instance serves every hyperlink.
 */
package org.zeroturnaround.eclipse.config.components;

import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class OpenLinkInExternalBrowserAdapter extends HyperlinkAdapter {
  
  private static final OpenLinkInExternalBrowserAdapter instance = new OpenLinkInExternalBrowserAdapter();
  private static final Log log = Log.getInstance(OpenLinkInExternalBrowserAdapter.class);
  
  public static OpenLinkInExternalBrowserAdapter getInstance() {
    return instance;
  }
  
  public void linkActivated(HyperlinkEvent e) {
    try {
      // An href that is not a String causes a ClassCastException, which is logged instead of
      // thrown, so that click opens nothing.
      BrowserUtil.openUrlInExternalBrowser((String)e.getHref());
    } catch (ClassCastException ex) {
      log.error("Hyperlink to open was not a String", ex);
    }
  }
  
}

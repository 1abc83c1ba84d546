/*
 * A panel that shows one fixed block of form text pointing users with remote applications to a
 * tutorial link and warning against using localhost as a remote server. Link clicks go to a shared
 * hyperlink adapter. The panel owns a form toolkit and releases it when the panel is disposed.
 */
package org.zeroturnaround.eclipse.config.ui.servers;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.config.components.OpenLinkInExternalBrowserAdapter;

public class RemotingServersTab extends Composite {

  /**
   * Built from the calling thread's display, so the panel must be created on the UI thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  public RemotingServersTab(Composite parent, int style) {
    super(parent, style);
    // This listener is the only place the toolkit is freed, so it lives exactly as long as the
    // panel.
    this.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));
    
    FormText formText = toolkit.createFormText(this, false);
    formText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(formText);
    // The arguments true, false parse the string as form markup and do not turn plain URLs in it
    // into links.
    formText.setText("<form>\r\n" + 
    		"<p>If your application runs on a remote server, use <a href=\"http://docs.vendor.example/remoting/eclipse.html?source=eclipse-config\">JRebel Remote servers</a>. Click the link to see tutorials.</p>\r\n" + 
    		"<p><b>NB!</b> Localhost should not be used as a remote server.</p>\r\n" + 
    		"</form>", true, false);
    formText.addHyperlinkListener(OpenLinkInExternalBrowserAdapter.getInstance());

  }
}

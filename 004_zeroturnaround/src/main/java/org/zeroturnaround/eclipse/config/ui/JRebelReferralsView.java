/*
 * Shows the signed-in user's referral link in a form-styled panel. The constructor builds a
 * caption label and a FormText, sends link clicks to the external browser, and then calls
 * updateReferralUrl once to fill the text. updateReferralUrl creates a new MyJRebelClient on each
 * call, so it can be called again later to refresh the link. It re-lays out the FormText after
 * every change because the width of the text varies.
 */
package org.zeroturnaround.eclipse.config.ui;

import com.talnolio.myjrebel.client.ReferralUrlEnvelope;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.jrebel.saas.MyJRebelClient;
import org.zeroturnaround.eclipse.jrebel.saas.URLUtil;

public class JRebelReferralsView extends Composite {

  /**
   * Created from the current display, so the view must be constructed on the UI thread; the
   * dispose listener below releases it together with this composite.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private FormText linkReferralUrl;

  public JRebelReferralsView(Composite parent, int style) {
    super(parent, style);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));

    Composite composite = toolkit.createComposite(this, SWT.NONE);
    composite.setLayout(new GridLayout(2, false));
    GridData gd_composite = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
    composite.setLayoutData(gd_composite);
    toolkit.paintBordersFor(composite);

    toolkit.createLabel(composite, "Your referral URL is", SWT.NONE);

    linkReferralUrl = toolkit.createFormText(composite, false);
    linkReferralUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    linkReferralUrl.addHyperlinkListener(new IHyperlinkListener() {

      public void linkExited(HyperlinkEvent e) {
      }

      public void linkEntered(HyperlinkEvent e) {
      }

      public void linkActivated(HyperlinkEvent e) {
        // The href is the address FormText expanded in updateReferralUrl, so the browser receives
        // the rewritten referral URL.
        BrowserUtil.openUrlInExternalBrowser((String) e.getHref());
      }
    });
    updateReferralUrl();
  }


  public void updateReferralUrl() {
    MyJRebelClient myJRebelClient = new MyJRebelClient();
    // Without an authentication token no request is made and the placeholder is shown.
    if (myJRebelClient.hasAuthenticationToken()) {
      ReferralUrlEnvelope referralUrl = myJRebelClient.getReferralUrl();
      if (referralUrl != null) {
        try {
          // point the referral URL at the host and port the client is configured for
          URLUtil url = new URLUtil(referralUrl.referralUrl);
          URLUtil urlMy = new URLUtil(myJRebelClient.getHost());
          url.setHost(urlMy.getHost());
          url.setPort(myJRebelClient.getPort());
          // Tags are not parsed but URLs are expanded, so the plain address becomes the clickable
          // link handled by the listener above.
          linkReferralUrl.setText(url.toString(),false,true);
        } catch (Exception e) {
          linkReferralUrl.setText(referralUrl.referralUrl,false,true);
        }
      } else {
        // Parsed as markup, so the escaped entities render as the literal text "<not available>",
        // with nothing clickable.
        linkReferralUrl.setText("<form>&lt;not available&gt;</form>", true, false);
      }
    } else {
      linkReferralUrl.setText("<form>&lt;not available&gt;</form>", true, false);
    }
    SWTUtil.revalidateLayout(linkReferralUrl);
  }
}

package org.zeroturnaround.jrebel.ide.common.notifications.producers;

/**
 * A notification's message as HTML; a title element gives the popup's title.
 */
public class HtmlMessageProducer {

  private final String html;

  public HtmlMessageProducer(String html) {
    this.html = html;
  }

  public HtmlMessageProducer(String title, String htmlBody) {
    this("<html><head><title>" + title + "</title></head><body>" + htmlBody + "</body></html>");
  }

  public String getHtml() {
    return html;
  }
}

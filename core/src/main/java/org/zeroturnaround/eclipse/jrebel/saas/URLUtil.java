package org.zeroturnaround.eclipse.jrebel.saas;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An absolute URL whose host and port can be replaced.
 */
public class URLUtil {

  private URI uri;

  /**
   * @throws URISyntaxException when the text is not an absolute URL with a host
   */
  public URLUtil(String url) throws URISyntaxException {
    if (url == null) {
      throw new URISyntaxException("null", "No URL");
    }
    uri = new URI(url.trim());
    if (uri.getScheme() == null || uri.getHost() == null) {
      throw new URISyntaxException(url, "Not an absolute URL with a host");
    }
  }

  public String getHost() {
    return uri.getHost();
  }

  public void setHost(String host) throws URISyntaxException {
    uri = new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
  }

  /**
   * A port of 0 or less keeps the URL's own port.
   */
  public void setPort(int port) throws URISyntaxException {
    if (port > 0) {
      uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), port, uri.getPath(), uri.getQuery(), uri.getFragment());
    }
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}

/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * a file inside an archive.
 */
package com.ibm.ws.cdi.interfaces;

import java.net.URL;

public interface Resource {

  URL getURL();

}

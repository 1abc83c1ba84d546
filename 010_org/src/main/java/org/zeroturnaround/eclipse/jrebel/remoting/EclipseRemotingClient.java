package org.zeroturnaround.eclipse.jrebel.remoting;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What the IDE tells remote servers about itself in every remoting request.
 */
public class EclipseRemotingClient {

  /**
   * Fixed for a run of the IDE; a server that has not seen it compares all files (a full sync). A
   * new value forces that comparison.
   */
  public static String sessionId = "Eclipse " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
}

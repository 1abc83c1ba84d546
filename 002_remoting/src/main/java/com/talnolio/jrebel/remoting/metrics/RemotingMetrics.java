package com.talnolio.jrebel.remoting.metrics;

import java.util.List;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.log.Logger;

/** Usage figures of remote synchronisation; they are only logged. */
public class RemotingMetrics {

  /** Logs the remoting projects found at start-up. */
  public static void init(List<Project> projects, RemotingProjectListCallback callback) {
    Logger.getInstance().debug("Remoting projects at start-up: " + projects.size());
  }
}

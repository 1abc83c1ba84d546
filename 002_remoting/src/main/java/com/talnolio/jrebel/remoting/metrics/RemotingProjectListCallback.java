package com.talnolio.jrebel.remoting.metrics;

import java.util.List;

import com.talnolio.jrebel.remoting.Project;

/** Gives the current remoting projects of the IDE. */
public interface RemotingProjectListCallback {
  List<Project> getAllRemotingProjects();
}

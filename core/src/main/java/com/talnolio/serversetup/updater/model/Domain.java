package com.talnolio.serversetup.updater.model;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * One separately configured part of a server: a domain, profile or server folder of a domain-based
 * kind, or the whole installation otherwise. The Java homes are never null; none when unknown.
 */
public class Domain {

  public final ContainerInfo containerInfo;
  public final File location;
  /**
   * The VM the server's own configuration names.
   */
  public Maybe<JavaVM> detectedJavaHome;
  /**
   * The VM the user says the server runs with; starts as the detected one.
   */
  public Maybe<JavaVM> selectedJavaHome;

  public Domain(ContainerInfo containerInfo, File location, Maybe<JavaVM> detectedJavaHome) {
    this.containerInfo = containerInfo;
    this.location = location;
    this.detectedJavaHome = detectedJavaHome == null ? Maybe.<JavaVM> none() : detectedJavaHome;
    this.selectedJavaHome = this.detectedJavaHome;
  }

  @Override
  public String toString() {
    return location.getPath();
  }

}

/*
 * Contract shared by Transaction and TransactionGroup, so a caller can drive one server or several
 * in the same way.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RemotingClient;

/** One synchronisation of a project: begin, add files, then upload and commit. */
public interface TransactionInterface {

  Project getProject();

  void addListener(EventListener listener);

  String getDeploymentId();

  void setDeploymentId(String id);

  RemotingClient getRemotingClient();

  void begin();

  AddFileResult addFile(Source source, OpType optype);

  /**
   * Declares InterruptedException so an upload can be cancelled by interrupting the thread;
   * SyncOperation then restores the flag.
   */
  void uploadAndCommit() throws InterruptedException;
}

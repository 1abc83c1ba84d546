/*
 * Fans out each TransactionInterface call to one Transaction per remote URL of the project, in URL
 * order, so callers can drive several servers as one transaction. Setters and lifecycle calls go
 * to every member, while getDeploymentId and getRemotingClient read only the first.
 */
package com.talnolio.jrebel.remoting;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RemotingClient;

/** One {@link Transaction} per URL of Project.getRemoteUrls, driven together. */
public class TransactionGroup implements TransactionInterface {

  private final Project project;
  private final List<Transaction> transactions = new ArrayList<Transaction>();

  public TransactionGroup(Project project) {
    this.project = project;
    // With null or no URLs the group is empty: lifecycle calls do nothing, the getters return null
    // and addFile returns NOT_MANAGED.
    URL[] urls = project.getRemoteUrls();
    if (urls != null) {
      for (URL url : urls) {
        transactions.add(new Transaction(project, url));
      }
    }
  }

  public Project getProject() {
    return project;
  }

  public void addListener(EventListener listener) {
    for (Transaction transaction : transactions) {
      transaction.addListener(listener);
    }
  }

  /** The first server's. */
  public String getDeploymentId() {
    return transactions.isEmpty() ? null : transactions.get(0).getDeploymentId();
  }

  public void setDeploymentId(String id) {
    for (Transaction transaction : transactions) {
      transaction.setDeploymentId(id);
    }
  }

  /** The first server's. */
  public RemotingClient getRemotingClient() {
    return transactions.isEmpty() ? null : transactions.get(0).getRemotingClient();
  }

  public void begin() {
    for (Transaction transaction : transactions) {
      transaction.begin();
    }
  }

  /** OK when any server takes the file, otherwise the first server's answer. */
  public AddFileResult addFile(Source source, OpType optype) {
    AddFileResult result = AddFileResult.NOT_MANAGED;
    for (int i = 0; i < transactions.size(); i++) {
      AddFileResult one = transactions.get(i).addFile(source, optype);
      // Index 0 sets the baseline and any later OK overrides it; for example, answers X, OK, Y
      // give OK, while X, Y give X.
      if (i == 0 || one == AddFileResult.OK) {
        result = one;
      }
    }
    return result;
  }

  public void uploadAndCommit() throws InterruptedException {
    // Members run one after another, so an exception from one leaves the later ones without upload
    // or commit.
    for (Transaction transaction : transactions) {
      transaction.uploadAndCommit();
    }
  }
}

package com.talnolio.jrebel.remoting.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

/**
 * Sends one file (or one delete) of a transaction. Only once the server took it is the file's hash
 * recorded in the project's hash cache for the URL, so a failed upload is sent again next time.
 */
public class RebelAction implements Runnable {

  public final RebelFile rebelFile;
  public final OpType opType;
  /** Set by the transaction before it runs this action. */
  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  public void run() {
    Logger log = transaction.getLogger();
    for (EventListener listener : transaction.getEventListeners()) {
      listener.fileUploadStarting(this);
    }
    boolean ok = false;
    try {
      Source source = rebelFile.getSource();
      Map<String, String> hashCache = transaction.getProject().getHashCache(transaction.getUrl());
      if (opType == OpType.fileDeleted) {
        log.echo("Removing file\t" + rebelFile.getRemotePath());
        ok = accepted(transaction.getRemotingClient().sendFile(this, null, null));
        if (ok && source != null) {
          synchronized (hashCache) {
            hashCache.remove(source.getPath());
          }
        }
      } else {
        byte[] content;
        try (InputStream in = source.getInputStream()) {
          content = in.readAllBytes();
        }
        String hash = Source.md5(content);
        log.echo("Uploading file\t" + source.getPath());
        ok = accepted(transaction.getRemotingClient().sendFile(this, content, hash));
        if (ok) {
          // uploads run in parallel and a host's cache may be a plain HashMap
          synchronized (hashCache) {
            hashCache.put(source.getPath(), hash);
          }
        }
      }
      if (!ok) {
        log.error("The server refused " + this);
      }
    } catch (IOException | RemotingException e) {
      log.error("Failed to send " + this + ": " + e.getMessage());
    }
    for (EventListener listener : transaction.getEventListeners()) {
      listener.fileUploaded(this, ok);
    }
  }

  private static boolean accepted(RemotingHttpResponse response) {
    return response.getResponseCode() == 200 && (response.getRebelResponse() == null || "OK".equals(response.getRebelResponse()));
  }

  @Override
  public String toString() {
    return opType + " " + rebelFile;
  }
}

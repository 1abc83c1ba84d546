/*
 * Sends the remoting protocol's HTTP requests for a single transaction, which supplies the URL,
 * ids and project settings. Each public method builds its headers through headers(), adds the
 * command- or file-specific ones, and hands them to post(), which opens one connection per request
 * and reads the answer in full into a RemotingHttpResponse. A begin goes out without a transaction
 * id; sendFile, commit and rollback send the transaction's id, so they need it set first. Failures
 * surface as RemotingException: a project without configuration fails before any connection is
 * opened, and any IOException on the wire is wrapped.
 */
package com.talnolio.jrebel.remoting.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.Transaction;

/**
 * The HTTP requests of one transaction. Every request is a POST to the server URL carrying
 * {@code x-rebel-*} headers (remoting protocol version 1); a file's content goes gzip-compressed in
 * the body. The server answers HTTP 200 with its verdict in {@code x-rebel-response}.
 */
public class RemotingClient {

  /**
   * Milliseconds for opening the connection only; reading the answer keeps the connection's
   * default read timeout.
   */
  private static final int CONNECT_TIMEOUT = 3000;

  /** A server's answer, read in full. */
  public static class RemotingHttpResponse {
    private final int responseCode;
    private final String responseMessage;
    private final String rebelResponse;
    private final String transactionId;
    private final String deploymentId;
    private final byte[] responseBody;

    RemotingHttpResponse(HttpURLConnection connection, byte[] responseBody) throws IOException {
      // Read after the body has been consumed, so status and headers come from the same completed
      // exchange.
      this.responseCode = connection.getResponseCode();
      this.responseMessage = connection.getResponseMessage();
      this.rebelResponse = connection.getHeaderField("x-rebel-response");
      this.transactionId = connection.getHeaderField("x-rebel-transactionId");
      this.deploymentId = connection.getHeaderField("x-rebel-deploymentId");
      this.responseBody = responseBody;
    }

    public int getResponseCode() {
      return responseCode;
    }

    /** The HTTP reason phrase. */
    public String getResponseMessage() {
      return responseMessage;
    }

    /** OK, SYNC_NEEDED or an error code; null when the server sent none. */
    public String getRebelResponse() {
      return rebelResponse;
    }

    public String getTransactionId() {
      return transactionId;
    }

    public String getDeploymentId() {
      return deploymentId;
    }

    /** For a begin answered SYNC_NEEDED: the server's listing (see Synchronizer). */
    public byte[] getResponseBody() {
      return responseBody;
    }
  }

  private final Transaction transaction;

  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;
  }

  public RemotingHttpResponse beginTransaction() {
    return transactionCommand("begin");
  }

  public RemotingHttpResponse commitTransaction() {
    return transactionCommand("commit");
  }

  public RemotingHttpResponse rollbackTransaction() {
    return transactionCommand("rollback");
  }

  /** Sends one add/change (content and its MD5) or, with null content, one delete. */
  public RemotingHttpResponse sendFile(RebelAction action, byte[] content, String hash) {
    Map<String, String> headers = headers();
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.getResourceType());
    headers.put("x-rebel-transactionId", transaction.getId());
    // Null content is what marks a delete; only an add/change carries the x-rebel-hash of its
    // bytes.
    headers.put("x-rebel-optype", content == null ? "delete" : "add/change");
    if (content != null) {
      headers.put("x-rebel-hash", hash);
    }
    return post(headers, content);
  }

  private RemotingHttpResponse transactionCommand(String command) {
    Map<String, String> headers = headers();
    headers.put("x-rebel-transaction", command);
    headers.put("x-rebel-remotingVersion", "1");
    // The answer to begin carries x-rebel-transactionId, which the response exposes through
    // getTransactionId().
    if (!"begin".equals(command)) {
      headers.put("x-rebel-transactionId", transaction.getId());
    }
    return post(headers, null);
  }

  private Map<String, String> headers() {
    Configuration conf = transaction.getProject().getConf();
    // Checked before anything else, so a request never goes out without an x-rebel-id.
    if (conf == null) {
      throw new RemotingException("Project " + transaction.getProject().getName() + " has no usable rebel.xml and rebel-remote.xml");
    }
    // Additional headers go in first, so a same-named x-rebel-* or Authorization entry put below
    // replaces them; the LinkedHashMap keeps this order when the headers are set on the
    // connection.
    Map<String, String> headers = new LinkedHashMap<String, String>();
    Map<String, String> additional = transaction.getProject().getAdditionalHeaders();
    if (additional != null) {
      headers.putAll(additional);
    }
    headers.put("x-rebel-id", conf.getId());
    String deploymentId = transaction.getDeploymentId();
    // Always sent, as an empty string while the transaction has no deployment id.
    headers.put("x-rebel-deploymentId", deploymentId == null ? "" : deploymentId);
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    RemoteServerConfiguration server = transaction.getProject().getRemoteServerForSync(transaction.getUrl());
    if (server != null && server.isUseHttpBasicAuthentication()) {
      // User and password are joined with a colon and Base64-encoded as UTF-8; for user "a" and
      // password "b" the header is "Basic YTpi".
      String user = server.getHttpBasicAuthenticationUser() + ":" + server.getHttpBasicAuthenticationPassword();
      headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    return headers;
  }

  private RemotingHttpResponse post(Map<String, String> headers, byte[] content) {
    try {
      HttpURLConnection connection = (HttpURLConnection) transaction.getUrl().openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT);
      connection.setRequestMethod("POST");
      // Only a request with a body opens the output stream; begin, commit, rollback and delete
      // send none.
      connection.setDoOutput(content != null);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-type", "application/octet-stream");
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (content != null) {
        // Closing the gzip stream writes its trailer and must finish before the response code is
        // read, or the server gets a truncated body.
        try (OutputStream out = new GZIPOutputStream(connection.getOutputStream())) {
          out.write(content);
        }
      }
      // For status 400 and above getInputStream throws, so the error stream is read instead; it
      // may be null, giving an empty body.
      InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (in == null) {
        return new RemotingHttpResponse(connection, new byte[0]);
      }
      // Decompressed only when the server labels its answer gzip; otherwise the raw bytes are
      // kept.
      try (InputStream body = "gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(in) : in) {
        return new RemotingHttpResponse(connection, body.readAllBytes());
      }
    } catch (IOException e) {
      // Callers see a single unchecked exception type, tagged IO_EXCEPTION, with the target URL in
      // its message.
      throw new RemotingException(ErrorCode.IO_EXCEPTION, "Cannot reach " + transaction.getUrl() + ": " + e, e);
    }
  }
}

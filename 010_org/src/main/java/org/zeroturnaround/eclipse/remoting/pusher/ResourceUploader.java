/*
 * Sends one file change to the remote application as a single HTTP POST, and records it in the
 * project's file hash cache once the exchange succeeds. run puts the remote id, path, resource
 * type, transaction, session and deployment ids into request headers. It then either posts a
 * delete with no body, or posts the file contents gzip-compressed along with their hash.
 * makePostRequest buffers the whole response in memory before returning, and run reads that buffer
 * to its end before updating the cache.
 */
package org.zeroturnaround.eclipse.remoting.pusher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.remoting.FileHashCache;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;

/**
 * Uploads single resource to application
 */
public class ResourceUploader implements Runnable {

  public static class HttpResponse {
    public ByteArrayInputStream responseBody;

    public Map<String, List<String>> headers;

    /**
     * Returns only the first value of a header, or null when the header is absent or has no
     * values.
     */
    public String getHeader(String name) {
      List<String> header = headers.get(name);
      if (header == null || header.size() == 0) return null;
      else return (String) header.get(0);
    }
  }

  private final UploadData    uploadData;

  private final Configuration conf;

  public ResourceUploader(Configuration conf, UploadData uploadData) {
    this.conf = conf;
    this.uploadData = uploadData;
  }

  /**
   * Any failure is logged rather than rethrown. In that case the cache is not updated, so the
   * stored hash for the file does not change.
   */
  public void run() {
    try {
      String thread = Thread.currentThread().getName();
      HttpResponse response;
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-id", conf.remoteID);
      headers.put("x-rebel-path", uploadData.remotePath);
      headers.put("x-rebel-restype", uploadData.resourceType);
      headers.put("x-rebel-transactionId", conf.transactionId);
      headers.put("x-rebel-sessionId", Configuration.sessionId);
      headers.put("x-rebel-deploymentId", conf.getDeploymentId());
      

      if (uploadData.isRemove) {
        JrConsole.debug("[" + thread + "] Deleting remote file " + uploadData.remotePath);
        JrConsole.echo("Removing file\t" + uploadData.remotePath);
        headers.put("x-rebel-optype", "delete");
        response = makePostRequest(conf.remoteURL, headers, null);
      } else {
        JrConsole.debug("[" + thread + "] Uploading file " + uploadData.file.getProjectRelativePath().toString() + " to " + uploadData.remotePath);
        JrConsole.echo("Uploading file\t" + uploadData.file.getProjectRelativePath());
        headers.put("x-rebel-optype", "add/change");
        // An existing file always gets a hash from getUploadData. This check stops an add/change
        // from being sent without the x-rebel-hash header.
        if (uploadData.fileHash == null) {
          JrConsole.echo("ERROR: file hash is missing!");
          throw new RuntimeException("File hash is missing");
        }

        headers.put("x-rebel-hash", uploadData.fileHash);

        InputStream in = uploadData.file.getContents();
        try {
          response = makePostRequest(conf.remoteURL, headers, in);
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (Exception e) {
              // ignore
            }
          }
        }
      }

      // just make sure we read all the data
      BufferedReader inReader = new BufferedReader(new InputStreamReader(response.responseBody));
      try {
        for (String line; (line = inReader.readLine()) != null;) {
        }
        JrConsole.debug("[" + thread + "] x-rebel-response:" + response.headers.get("x-rebel-response"));
      } finally {
        inReader.close();
      }
      // The cache is keyed by project-relative path, so a later change to the same file replaces
      // this entry.
      FileHashCache.getProjectCache(conf.project).put(uploadData.projectRelativePath, uploadData);
    } catch (Exception e) {
      RebelLog.log(e);
    }
  }

  /**
   * Only the connect timeout is set, at 3000 ms. Output is enabled only when there is a body, so a
   * delete sends headers alone.
   */
  public static HttpResponse makePostRequest(URL url, Map<String, String> headers, InputStream content) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(3000);
    conn.setRequestMethod("POST");
    conn.setDoOutput(content != null);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setRequestProperty("Content-type", "application/octet-stream");

    for (Iterator it = headers.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      conn.setRequestProperty(key, headers.get(key));
    }

    if (content != null) {
      OutputStream out = new GZIPOutputStream(conn.getOutputStream());
      copy(content, out);
      // The GZIP stream has to be closed before the response is read, because closing writes the
      // compressed trailer the server needs.
      out.close();
    }

    HttpResponse response = new HttpResponse();
    try {
      // Headers are read before the body stream is opened. getInputStream throws IOException for
      // HTTP error statuses, and that reaches run's handler.
      response.headers = conn.getHeaderFields();
      ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream();
      InputStream in = conn.getInputStream();
      try {
        List<String> enc = response.headers.get("Content-Encoding");
        // The body is decompressed only when one Content-Encoding value equals "gzip" exactly.
        if (enc != null && enc.contains("gzip")) {
          in = new GZIPInputStream(in);
        }
        copy(in, tmpBuffer);
      } finally {
        in.close();
      }
      tmpBuffer.flush();
      response.responseBody = new ByteArrayInputStream(tmpBuffer.toByteArray());
      return response;
    } finally {
      // The connection is disconnected even on failure. The response body has already been copied
      // into memory, so it stays readable afterwards.
      conn.disconnect();
    }
  }

  /**
   * Copies in 1024-byte chunks until end of stream and then flushes. Neither stream is closed
   * here, so callers close them.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    int len = 1024;
    byte[] buf = new byte[len];
    for (;;) {
      int readBytes = in.read(buf, 0, len);
      if (readBytes == -1) {
        break;
      }
      out.write(buf, 0, readBytes);
    }
    out.flush();
  }

}

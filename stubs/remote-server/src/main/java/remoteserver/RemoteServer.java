// Stand-in for the remote end of file synchronisation (the server side of the class-reloading agent,
// which no registry serves), written from the client of the remoting library
// (com.talnolio.jrebel.remoting.net.RemotingClient, io.Synchronizer).
package remoteserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Receives a project's files over HTTP and keeps each module's files in a folder of its own:
 * {@code <dir>/<module id>/classpath/...} and {@code <dir>/<module id>/web/...}. Every request is a
 * POST with {@code x-rebel-*} headers and is answered HTTP 200 with the verdict in
 * {@code x-rebel-response}:
 * <ul>
 * <li>begin: a new transaction id; SYNC_NEEDED with the listing of the module's files (MD5 and path,
 * classpath then a blank line then web; gzip) when the client's deployment id is not this run's or
 * its session is not the one of the module's last commit, OK otherwise;</li>
 * <li>add/change (gzip body, checked against x-rebel-hash) and delete: staged in the transaction;</li>
 * <li>commit: the staged changes are written; rollback: they are dropped.</li>
 * </ul>
 * A module id that cannot be a folder name is answered ERR_UNKNOWN_REBEL_ID.
 */
public class RemoteServer {

  private final File dir;
  private int port;
  private final String deploymentId = UUID.randomUUID().toString();
  /** Module id to the session id of its last commit. */
  private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
  private final Map<String, Transaction> transactions = new ConcurrentHashMap<String, Transaction>();
  private final List<String> applied = Collections.synchronizedList(new ArrayList<String>());
  private boolean printChanges;
  private HttpServer server;
  private ExecutorService executor;

  private record Change(File file, byte[] content, String description) {
  }

  private record Transaction(String module, String session, List<Change> changes) {
  }

  /** Port 0 takes a free port, which later starts reuse. */
  public RemoteServer(int port, File dir) {
    this.port = port;
    this.dir = dir;
  }

  public static void main(String[] args) throws IOException {
    int port = 8090;
    File dir = new File("remote-server-data");
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) {
        port = Integer.parseInt(args[i + 1]);
      } else if (args[i].equals("--dir")) {
        dir = new File(args[i + 1]);
      }
    }
    RemoteServer remoteServer = new RemoteServer(port, dir);
    remoteServer.printChanges = true;
    remoteServer.start();
    System.out.println("Listening on http://localhost:" + remoteServer.getPort() + "/ ; files go to " + dir.getAbsolutePath()
        + File.separator + "<module id>");
  }

  /** Listens on the loopback address. */
  public synchronized RemoteServer start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    executor = Executors.newFixedThreadPool(8);
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
    port = server.getAddress().getPort();
    return this;
  }

  /** Stops listening; the state (deployment id, sessions, open transactions) stays for a later start. */
  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  public int getPort() {
    return port;
  }

  /** The changes written so far, oldest first, e.g. "app add/change classpath/a/A.class". */
  public List<String> applied() {
    synchronized (applied) {
      return new ArrayList<String>(applied);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      byte[][] reply = { new byte[0] };
      String response;
      try {
        response = answer(exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes(), exchange.getResponseHeaders(), reply);
      } catch (IOException e) {
        response = "ERR_IO";
      }
      exchange.getResponseHeaders().set("x-rebel-response", response);
      exchange.sendResponseHeaders(200, reply[0].length == 0 ? -1 : reply[0].length);
      if (reply[0].length > 0) {
        exchange.getResponseBody().write(reply[0]);
      }
    } finally {
      exchange.close();
    }
  }

  private String answer(Headers request, byte[] body, Headers response, byte[][] reply) throws IOException {
    String module = request.getFirst("x-rebel-id");
    String command = request.getFirst("x-rebel-transaction");
    if (module == null || !module.matches("[\\w.-]+") || module.matches("\\.+")) {
      return "ERR_UNKNOWN_REBEL_ID";
    }
    if ("begin".equals(command)) {
      String transactionId = UUID.randomUUID().toString();
      String session = request.getFirst("x-rebel-sessionId");
      transactions.put(transactionId, new Transaction(module, session, Collections.synchronizedList(new ArrayList<Change>())));
      response.set("x-rebel-transactionId", transactionId);
      if (deploymentId.equals(request.getFirst("x-rebel-deploymentId")) && Objects.equals(sessions.get(module), session)) {
        return "OK";
      }
      response.set("x-rebel-deploymentId", deploymentId);
      response.set("Content-Encoding", "gzip");
      reply[0] = gzip(listing(new File(dir, module)).getBytes(StandardCharsets.UTF_8));
      return "SYNC_NEEDED";
    }
    String transactionId = String.valueOf(request.getFirst("x-rebel-transactionId"));
    Transaction transaction = transactions.get(transactionId);
    if (transaction == null || !transaction.module().equals(module)) {
      return "ERR_UNKNOWN_TRANSACTION";
    }
    if ("commit".equals(command)) {
      transactions.remove(transactionId);
      apply(transaction);
      sessions.put(module, String.valueOf(transaction.session()));
      return "OK";
    }
    if ("rollback".equals(command)) {
      transactions.remove(transactionId);
      return "OK";
    }
    return stage(transaction, request, body);
  }

  private String stage(Transaction transaction, Headers request, byte[] body) throws IOException {
    String type = request.getFirst("x-rebel-restype");
    String path = request.getFirst("x-rebel-path");
    String opType = request.getFirst("x-rebel-optype");
    if (!("classpath".equals(type) || "web".equals(type)) || path == null || path.isEmpty() || path.startsWith("/")
        || Arrays.asList(path.split("[/\\\\]")).contains("..")) {
      return "ERR_INVALID_PATH";
    }
    File file = new File(new File(new File(dir, transaction.module()), type), path);
    String description = transaction.module() + " " + opType + " " + type + "/" + path;
    if ("delete".equals(opType)) {
      transaction.changes().add(new Change(file, null, description));
      return "OK";
    }
    if (!"add/change".equals(opType)) {
      return "ERR_UNKNOWN_OPTYPE";
    }
    byte[] content;
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
      content = in.readAllBytes();
    }
    if (!md5(content).equals(request.getFirst("x-rebel-hash"))) {
      return "ERR_HASH_MISMATCH";
    }
    transaction.changes().add(new Change(file, content, description));
    return "OK";
  }

  private void apply(Transaction transaction) throws IOException {
    synchronized (transaction.changes()) {
      for (Change change : transaction.changes()) {
        if (change.content() == null) {
          if (change.file().exists()) {
            try (Stream<Path> paths = Files.walk(change.file().toPath())) {
              for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
              }
            }
          }
        } else {
          change.file().getParentFile().mkdirs();
          Files.write(change.file().toPath(), change.content());
        }
        applied.add(change.description());
        if (printChanges) {
          System.out.println(change.description());
        }
      }
    }
  }

  /** MD5 and path of each file of the module: classpath, a blank line, web. */
  private static String listing(File moduleDir) throws IOException {
    return listFiles(new File(moduleDir, "classpath")) + "\n" + listFiles(new File(moduleDir, "web"));
  }

  private static String listFiles(File root) throws IOException {
    StringBuilder sb = new StringBuilder();
    if (root.isDirectory()) {
      try (Stream<Path> paths = Files.walk(root.toPath())) {
        for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
          String relative = root.toPath().relativize(path).toString().replace(File.separatorChar, '/');
          sb.append(md5(Files.readAllBytes(path))).append(' ').append(relative).append('\n');
        }
      }
    }
    return sb.toString();
  }

  private static byte[] gzip(byte[] bytes) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (OutputStream out = new GZIPOutputStream(buffer)) {
      out.write(bytes);
    }
    return buffer.toByteArray();
  }

  private static String md5(byte[] bytes) {
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

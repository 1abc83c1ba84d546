package com.talnolio.jrebel.remoting;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

/**
 * A project whose files are sent to remote servers. The IDE side supplies its name and
 * configuration; this class keeps the files queued for the next sync, the deployment id the server
 * gave for each URL and, per URL, the hashes of the files the server has.
 */
public abstract class Project {

  private static final String SESSION_ID = "IDE " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

  /** A file queued by addFilesForSync. */
  record PendingFile(Source source, OpType opType) {
  }

  private IdeModule ideModule;
  private final List<PendingFile> filesForSync = new ArrayList<PendingFile>();
  private final Map<String, String> deploymentIds = new ConcurrentHashMap<String, String>();
  private final Map<String, Map<String, String>> hashCaches = new ConcurrentHashMap<String, Map<String, String>>();

  public Project(IdeModule ideModule) {
    this.ideModule = ideModule;
  }

  public abstract String getName();

  /** Null when rebel.xml or rebel-remote.xml is missing or broken. */
  public abstract Configuration getConf();

  public IdeModule getIdeModule() {
    return ideModule;
  }

  protected void overrideIdeModule(IdeModule ideModule) {
    this.ideModule = ideModule;
  }

  public Logger getLogger() {
    return Logger.getInstance();
  }

  /** Fixed for this run of the IDE; a server that has not seen it asks for a full comparison. */
  public String getSessionId() {
    return SESSION_ID;
  }

  /** Extra HTTP headers for every request. */
  public Map<String, String> getAdditionalHeaders() {
    return Collections.emptyMap();
  }

  public List<RemoteServerConfiguration> getRemoteServersForSync() {
    return RemoteServerConfigurations.getInstance().getRemoteServersForModule(ideModule);
  }

  /** The server of getRemoteServersForSync with this URL, or null. */
  public RemoteServerConfiguration getRemoteServerForSync(URL url) {
    for (RemoteServerConfiguration server : getRemoteServersForSync()) {
      if (server.getUrl() != null && server.getUrl().toString().equals(url.toString())) {
        return server;
      }
    }
    return null;
  }

  /** The first URL of getRemoteUrls, or null. */
  public URL getRemoteUrl() {
    URL[] urls = getRemoteUrls();
    return urls == null ? null : urls[0];
  }

  /** The URLs of the servers for sync; null when there is none. */
  public URL[] getRemoteUrls() {
    List<URL> urls = new ArrayList<URL>();
    for (RemoteServerConfiguration server : getRemoteServersForSync()) {
      URI uri = server.getUrl();
      try {
        if (uri != null) {
          urls.add(uri.toURL());
        }
      } catch (MalformedURLException | IllegalArgumentException e) {
        getLogger().error("Invalid remote URL[" + uri + "]");
      }
    }
    return urls.isEmpty() ? null : urls.toArray(new URL[urls.size()]);
  }

  /** Whether files deleted locally are deleted on this server too. */
  public boolean getDeleteFilesOnSync(RemoteServerConfiguration server) {
    return server.isDeleteFilesOnServer();
  }

  public FileNavigator getFileProvider() {
    Configuration conf = getConf();
    return conf == null ? null : new FileSystemBasedNavigator(conf.getProjectDir());
  }

  public String getDeploymentId(URL url) {
    return deploymentIds.get(url.toString());
  }

  public void setDeploymentId(String id, URL url) {
    deploymentIds.put(url.toString(), id);
  }

  /** Project path to the MD5 the server at this URL is known to have. */
  public Map<String, String> getHashCache(URL url) {
    return hashCaches.computeIfAbsent(url.toString(), u -> new ConcurrentHashMap<String, String>());
  }

  /** Queues a file for the next RemoteServers.scheduleSync of this project. */
  public synchronized void addFilesForSync(Source source, OpType opType) {
    filesForSync.add(new PendingFile(source, opType));
  }

  /** Empties the queue and returns what it held. */
  synchronized List<PendingFile> takeFilesForSync() {
    List<PendingFile> files = new ArrayList<PendingFile>(filesForSync);
    filesForSync.clear();
    return files;
  }
}

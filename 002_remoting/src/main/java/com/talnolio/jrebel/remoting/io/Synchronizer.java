package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;

/**
 * Compares a server's listing with the project's files. The listing has one line per file,
 * {@code <32-digit MD5><one separator><path>}: the classpath files, a blank line, then the web
 * files. A local file missing there or with another hash is to be sent; a listed file that no
 * longer exists locally but belongs to the project is to be deleted, when the server's delete
 * option allows it. Files the server already has go into the hash cache for the URL.
 */
public class Synchronizer {

  public static Map<String, RebelAction> synchronize(Transaction transaction, byte[] listing) {
    Map<String, Map<String, String>> remote = new HashMap<String, Map<String, String>>();
    remote.put(RebelFile.CLASSPATH, new HashMap<String, String>());
    remote.put(RebelFile.WEB, new HashMap<String, String>());
    String type = RebelFile.CLASSPATH;
    for (String line : new String(listing == null ? new byte[0] : listing, StandardCharsets.UTF_8).split("\r?\n")) {
      if (line.trim().isEmpty()) {
        type = RebelFile.WEB;
      } else if (line.length() > 33) {
        remote.get(type).put(line.substring(33), line.substring(0, 32));
      }
    }

    Project project = transaction.getProject();
    Configuration conf = project.getConf();
    Map<String, String> hashCache = project.getHashCache(transaction.getUrl());
    Map<String, RebelAction> actions = new LinkedHashMap<String, RebelAction>();
    for (File dir : conf.getDirectories()) {
      for (Source source : project.getFileProvider().getFiles(dir.getAbsolutePath())) {
        RebelFile rebelFile = conf.getRebelFile(source);
        if (rebelFile == null || actions.containsKey(source.getPath())) {
          continue;
        }
        String remoteHash = remote.get(rebelFile.getResourceType()).remove(rebelFile.getRemotePath());
        String hash = source.getHash();
        if (hash != null && hash.equals(remoteHash)) {
          hashCache.put(source.getPath(), hash);
        } else {
          hashCache.remove(source.getPath());
          actions.put(source.getPath(), new RebelAction(rebelFile, remoteHash == null ? OpType.fileAdded : OpType.fileModified));
        }
      }
    }

    RemoteServerConfiguration server = project.getRemoteServerForSync(transaction.getUrl());
    if (server != null && project.getDeleteFilesOnSync(server)) {
      for (Map.Entry<String, Map<String, String>> byType : remote.entrySet()) {
        for (String path : byType.getValue().keySet()) {
          if (conf.isManaged(path, byType.getKey())) {
            actions.put("serverOnly: " + byType.getKey() + ":" + path, new RebelAction(new RebelFile(null, path, byType.getKey()), OpType.fileDeleted));
          }
        }
      }
    }
    return actions;
  }
}

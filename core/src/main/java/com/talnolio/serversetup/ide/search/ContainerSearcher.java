package com.talnolio.serversetup.ide.search;

import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Looks for server installations in a folder tree.
 */
public class ContainerSearcher {

  /**
   * Every server found in the folder or below it, except those whose root is excluded. The folders
   * of a found server are not searched further, nor are symbolic links. Returns what it has found
   * so far once the monitor is cancelled.
   */
  public List<ContainerInfo> searchFolderForServers(File folder, Set<File> excludedRoots, ProgressMonitor monitor) {
    List<ContainerInfo> found = new ArrayList<ContainerInfo>();
    Deque<File> toSearch = new ArrayDeque<File>();
    toSearch.push(folder);
    while (!toSearch.isEmpty() && !monitor.isCanceled()) {
      File dir = toSearch.pop();
      monitor.subTask(dir.getPath());
      RuleSolver solver = new RuleSolver(dir, new ServerRuleSet[0]);
      if (solver.solve()) {
        for (ContainerInfo info : solver.getContainerInfo()) {
          if (!excludedRoots.contains(info.getRoot())) {
            found.add(info);
          }
        }
        continue;
      }
      File[] subFolders = dir.listFiles(file -> file.isDirectory() && !Files.isSymbolicLink(file.toPath()));
      if (subFolders != null) {
        Arrays.sort(subFolders);
        for (int i = subFolders.length - 1; i >= 0; i--) {
          toSearch.push(subFolders[i]);
        }
      }
    }
    return found;
  }

}

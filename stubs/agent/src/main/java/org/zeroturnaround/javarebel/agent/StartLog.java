/*
 * Stand-in for the runtime agent (not in the tree, no registry serves it): the record of the JVMs
 * that started with the agent, one line each (start time, tab, main command) in
 * ~/.jrebel/agent-starts.log, and the statistics the command line prints from it.
 */
package org.zeroturnaround.javarebel.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StartLog {

  /** Older lines are dropped once the file holds this many. */
  static final int KEEP = 500;

  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

  public static File getFile() {
    return new File(AgentSettings.getHomeDir(), "agent-starts.log");
  }

  public static void record(long time, String command) throws IOException {
    File file = getFile();
    file.getParentFile().mkdirs();
    String line = time + "\t" + (command == null ? "" : command.replace('\n', ' ')) + "\n";
    Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    if (lines.size() > KEEP) {
      Files.write(file.toPath(), lines.subList(lines.size() - KEEP, lines.size()), StandardCharsets.UTF_8);
    }
  }

  /**
   * The statistics, one fact a line.
   */
  public static String statistics() throws IOException {
    File file = getFile();
    List<String[]> starts = new ArrayList<>();
    if (file.isFile()) {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        String[] parts = line.split("\t", 2);
        if (parts.length == 2 && parts[0].matches("\\d+")) {
          starts.add(parts);
        }
      }
    }
    if (starts.isEmpty()) {
      return "No JVM has started with the agent yet.\n";
    }
    LocalDate today = LocalDate.now();
    int startsToday = 0;
    Map<String, Integer> byMain = new TreeMap<>();
    for (String[] start : starts) {
      if (time(start).toLocalDate().equals(today)) {
        startsToday++;
      }
      byMain.merge(start[1].split(" ", 2)[0], 1, Integer::sum);
    }
    String[] last = starts.get(starts.size() - 1);
    String top = byMain.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    return "JVM starts with the agent: " + starts.size() + " (since " + time(starts.get(0)).format(TIME) + ")\n"
        + "Starts today: " + startsToday + "\n"
        + "Last start: " + time(last).format(TIME) + " " + last[1] + "\n"
        + "Most started: " + top + " (" + byMain.get(top) + " times)\n";
  }

  private static LocalDateTime time(String[] start) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(start[0])), ZoneId.systemDefault());
  }

}

package com.talnolio.serversetup.ide;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Writes planned changes to disk, and adds or drops backups in a plan.
 */
public class SimpleUpdater {

  /**
   * Applies the changes in order: backups are copied, new and modified files written (scripts made
   * executable), removals deleted (a file already gone is fine). Stops at the first failure, which
   * it reports as an error.
   */
  public Problems applyChanges(List<ChangedFile> changes) {
    Problems problems = new Problems();
    if (changes == null) {
      return problems;
    }
    for (ChangedFile change : changes) {
      File target = change.isRemoval() ? change.getSourceFile() : change.getDestinationFile();
      try {
        if (change.isRemoval()) {
          Files.deleteIfExists(target.toPath());
        } else if (change.isBackup()) {
          Files.copy(change.getSourceFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
          Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
          Files.writeString(target.toPath(), change.readResultText());
          if (change.isExecutable()) {
            target.setExecutable(true, false);
          }
        }
      } catch (IOException | RuntimeException e) {
        problems.add(new Problem(Problem.Level.ERROR, "Could not change " + target.getAbsolutePath() + ": " + e));
        break;
      }
    }
    return problems;
  }

  /**
   * Puts a backup (FILE.bak) before every change of an existing file that has none yet, so calling
   * it again adds nothing.
   */
  public void addBackups(List<ChangedFile> changes) {
    if (changes == null) {
      return;
    }
    for (int i = 0; i < changes.size(); i++) {
      ChangedFile change = changes.get(i);
      if (change.isBackup() || change.isNew() || !change.getSourceFile().isFile()) {
        continue;
      }
      if (i > 0 && changes.get(i - 1).isBackup() && changes.get(i - 1).getSourceFile().equals(change.getSourceFile())) {
        continue;
      }
      changes.add(i++, ChangedFile.backup(change.getSourceFile(), new File(change.getSourceFile().getPath() + ".bak")));
    }
  }

  public void removeBackups(List<ChangedFile> changes) {
    if (changes != null) {
      changes.removeIf(ChangedFile::isBackup);
    }
  }

}

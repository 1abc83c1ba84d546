package com.talnolio.jrebel.remoting;

import java.util.List;

import com.talnolio.jrebel.remoting.io.Source;

/** Lists the files of a project, as the IDE sees them. */
public interface FileNavigator {

  /** Every file under the folder (recursively); empty when it does not exist. */
  List<? extends Source> getFiles(String absolutePath);
}

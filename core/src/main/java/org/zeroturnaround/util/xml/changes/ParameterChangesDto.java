/*
 * Collects, in call order, the parameters to add and the parameters to remove, plus two boot class
 * path flags. The getters hand out the live lists, so later additions show through a list already
 * returned.
 */
package org.zeroturnaround.util.xml.changes;

import java.util.ArrayList;
import java.util.List;

/**
 * JVM parameters to add to and remove from a server's configuration, and what to do with its boot
 * class path.
 */
public class ParameterChangesDto {

  /**
   * Duplicates are kept, and nothing checks that a parameter is not in both lists.
   */
  private final List<ParameterDto> toAdd = new ArrayList<ParameterDto>();
  private final List<ParameterDto> toRemove = new ArrayList<ParameterDto>();
  /**
   * Both flags start false and are independent: nothing here stops both from being true at once.
   */
  private boolean enableBootclasspath;
  private boolean disableBootclasspath;

  public void addParameterAddition(ParameterDto parameter) {
    toAdd.add(parameter);
  }

  public void addParameterRemoval(ParameterDto parameter) {
    toRemove.add(parameter);
  }

  public List<ParameterDto> getParametersToAdd() {
    return toAdd;
  }

  public List<ParameterDto> getParametersToRemove() {
    return toRemove;
  }

  public boolean isEnableBootclasspath() {
    return enableBootclasspath;
  }

  public void setEnableBootclasspath(boolean enableBootclasspath) {
    this.enableBootclasspath = enableBootclasspath;
  }

  public boolean isDisableBootclasspath() {
    return disableBootclasspath;
  }

  public void setDisableBootclasspath(boolean disableBootclasspath) {
    this.disableBootclasspath = disableBootclasspath;
  }

}

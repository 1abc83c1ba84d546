/*
 * Collects Problem entries in the order they are added; hasErrors and hasWarnings each scan the
 * whole list for an exact level.
 */
package com.talnolio.serversetup.ide;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems of one run, in the order they came up.
 */
public class Problems {

  private final List<Problem> problems = new ArrayList<Problem>();

  public void add(Problem problem) {
    problems.add(problem);
  }

  public List<Problem> getProblems() {
    // Returns the live list, so changes made through it also change this object.
    return problems;
  }

  public boolean hasErrors() {
    return has(Problem.Level.ERROR);
  }

  public boolean hasWarnings() {
    return has(Problem.Level.WARNING);
  }

  /**
   * Levels are compared exactly, so a list with only errors gives false for hasWarnings.
   */
  private boolean has(Problem.Level level) {
    for (Problem problem : problems) {
      if (problem.level == level) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return problems.toString();
  }

}

/*
 * Eclipse property tester that reports whether a project carries remoting problem markers on the
 * project resource itself, using depth zero and no subtypes. It compares that result with the
 * expected value, and any exception from the marker lookup gives false.
 */
package org.zeroturnaround.eclipse.remoting.actions;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;

public class HasRemotingProblems extends PropertyTester {

  public HasRemotingProblems() {
  }

  public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
    assert "hasRemotingProblems".equals(property);
    IProject project = (IProject) receiver;
    try {
      IMarker[] remotingProblems = project.findMarkers(RemotingProject.REMOTING_PROBLEM, false, IResource.DEPTH_ZERO);
      Boolean hasRemotingProblems = (remotingProblems != null && remotingProblems.length > 0);
      // Boolean.equals is true only for a Boolean of the same value, so a null or non-Boolean
      // expectedValue always gives false.
      return hasRemotingProblems.equals(expectedValue);
      
    } catch (Exception e) {
      return false;
      
    }
  }

}

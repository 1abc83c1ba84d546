/*
 * Supplies remoting support for a project. The remote URL is read from the parsed project
 * configuration. Setting a null URL deletes rebel-remote.xml. Setting any other URL first checks
 * that it uses http or https, then regenerates the remoting XML through RemotingXmlGenerator on
 * the UI thread. The class also supplies the project's remoting menu actions.
 */
package org.zeroturnaround.eclipse.remoting.util;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.InvalidURLException;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.remoting.actions.GenerateRemotingXmlAction;
import org.zeroturnaround.eclipse.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.eclipse.remoting.actions.SyncNowAction;
import org.zeroturnaround.eclipse.remoting.builder.ToggleNatureAction;
import org.zeroturnaround.eclipse.remoting.pusher.Configuration;
import org.zeroturnaround.eclipse.remoting.pusher.ConfigurationParser;

public class RebelRemotingProvider implements IRebelRemotingProvider {
  
  private static final List<String> VALID_PROTOCOLS = Arrays.asList("http", "https");
  
  public RebelRemotingProvider() {}
  
  /**
   * Any failure while parsing the configuration yields null, the same result as having no URL.
   */
  public URL getRemoteUrl(IProject project) {
    try {
      Configuration conf = ConfigurationParser.parse(project);
      return conf.remoteURL;
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Only an unsupported protocol reaches the caller as an exception. File deletion and generation
   * failures are logged instead.
   */
  public void setRemoteUrl(IProject project, final URL url, final IProgressMonitor monitor) throws InvalidURLException {
    if (url == null) {
      IFile remoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
      if (remoteXml != null && remoteXml.exists()) {
        try {
          remoteXml.delete(true, null);
        } catch (CoreException e) {
          RebelLog.log(e);
        }
      }
      return;
    }
    
    validateUrl(url);
    
    try {
      final RemotingXmlGenerator gen = new RemotingXmlGenerator(project, (IJavaProject) project.getNature(JavaCore.NATURE_ID));
      final IContainer folder = gen.findBestSourceFolderForRemotingXml();
      final RemotingXmlGenerator.Input genInput = new RemotingXmlGenerator.Input(folder, project.getName(), url.toExternalForm());
      
      // Display.getCurrent() returns null off the UI thread, so this must run on the UI thread;
      // otherwise the resulting exception is caught and logged below. syncExec blocks until
      // generation has finished.
      Display.getCurrent().syncExec(new Runnable() {
        public void run() {
          try {
            gen.generateIn(genInput, monitor);
          } catch (CoreException e) {
            RebelLog.log(e);
          }
        };
      });
      
    } catch (Exception e1) {
      RebelLog.log(e1);
    }
  }

  /**
   * The check is an exact match against the list, so for example an ftp URL throws.
   */
  private void validateUrl(URL url) throws InvalidURLException {
    if (url == null) {
      return;
    }
    if (!VALID_PROTOCOLS.contains(url.getProtocol())) {
      throw new InvalidURLException("Unsupported protocol '" + url.getProtocol() + "' in '" + url.toExternalForm() + "'. Only HTTP and HTTPS are supported.");
    }
  }
  
  /**
   * Builds new delegate instances on every call.
   */
  public IObjectActionDelegate[] getProjectMenuItemDelegates() {
    return new IObjectActionDelegate [] {
        new ToggleNatureAction(),
        new SyncNowAction(),
        new GenerateRemotingXmlAction()
    };
  }
}

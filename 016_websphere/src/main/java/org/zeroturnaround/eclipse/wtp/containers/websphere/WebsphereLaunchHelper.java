package org.zeroturnaround.eclipse.wtp.containers.websphere;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.launch.ILaunchHelper;
import org.zeroturnaround.eclipse.launch.JVMParams;
import org.zeroturnaround.util.xml.changes.ParameterChangesDto;

public class WebsphereLaunchHelper implements ILaunchHelper {

  private IServer server;
  
  private static final RebelLog log = RebelLog.getInstance(WebsphereLaunchHelper.class);

  public WebsphereLaunchHelper(IServer server) {
    this.server = server;
  }

  public boolean isJRebelEnabled(ILaunchConfiguration config) throws CoreException {
    try {
      // JRebel counts as enabled when the bootclasspath parameter is present in server.xml.
      return ServerXmlUtil.hasParameter(getServerXmlPath(), JVMParams.BOOTCLASSPATH_SEARCH_DTO);
    }
    catch (CoreException e) {
      // A failure to read server.xml is logged and reported as disabled rather than thrown.
      RebelLog.log(e);
    }
    return false;
  }

  public void setJRebelEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    debug(" -- enabling/disabling JRebel");
    String bootstrapJarPath = null;
    if (enable) {
      // The bootstrap jar is generated before server.xml is touched, so a failure here leaves the
      // file unchanged.
      bootstrapJarPath = WebsphereBootstrapJarUtil.generate(getServer());
    }

    // now we need to carefully put parameters into XML file. First of all,
    // create DTO for parameter changes and ask JRebel what arguments are
    // needed for proper configuration?
    ParameterChangesDto dto = new ParameterChangesDto();
    JRebel jrebel = JRebel.getDefault();
    if (enable) {
      // 'share.classes' is not added for WAS v6.0
      if (!isWebsphere60()) {
        // The share.classes parameter is skipped for a v6.0 runtime.
        dto.addParameterAddition(JVMParams.SHARE_CLASSES_PARAMETER);
      }
      jrebel.addAdditionalJRebelParametersForWebSphere(dto);

      // finally, let's also enable bootclasspath
      dto.setEnableBootclasspath(true);
    }
    else {
      // Removal runs without the version check; removing a missing parameter leaves the attribute
      // unchanged.
      dto.addParameterRemoval(JVMParams.SHARE_CLASSES_PARAMETER);
      jrebel.removeAdditionalJRebelParameters(dto);

      // also disable bootclasspath
      dto.setDisableBootclasspath(true);
    }

    // ok, now also update server.xml so changes take place!
    updateServerXml(dto, bootstrapJarPath);
  }


  public boolean isLoggingEnabled(ILaunchConfiguration config) throws CoreException {
    try {
      return ServerXmlUtil.hasParameter(getServerXmlPath(), JVMParams.REBEL_LOGGING_PARAMETER);
    }
    catch (CoreException e) {
      RebelLog.log(e);
    }
    return false;
  }

  public void setLoggingEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
    debug(" -- enabling/disabling JRebel logging");

    // now we need to carefully put parameters into XML file. First of all,
    // create DTO for parameter changes and ask JRebel what arguments are
    // needed for proper configuration?
    ParameterChangesDto dto = new ParameterChangesDto();
    if (enable) {
      dto.addParameterAddition(JVMParams.REBEL_LOGGING_PARAMETER);
    }
    else {
      dto.addParameterRemoval(JVMParams.REBEL_LOGGING_PARAMETER);
    }

    // now, update server.xml so changes take place!
    updateServerXml(dto, null);
  }

  private IServer getServer() {
    return server;
  }

  /*
   * Applies specified modifications to server.xml.
   */
  private void updateServerXml(ParameterChangesDto dto, String bootstrapJarPath) throws CoreException {
    ServerXmlUtil.applyChanges(dto, getServerXmlPath(), bootstrapJarPath);
  }

  /*
   * Get server.xml file
   */
  private String getServerXmlPath() throws CoreException {
    return new WASRebelServer().getServerXmlPath(getServer());
  }

  private static void debug(String msg) {
    log.debug(msg);
  }

  /*
   * Checks whether runtime, corresponding to this server, is Websphere v6.0
   */
  private boolean isWebsphere60() {
    // Only this exact runtime type id counts as v6.0.
    return "com.ibm.ws.ast.st.runtime.v60".equals(getServer().getRuntime()
        .getRuntimeType().getId());
  }

}

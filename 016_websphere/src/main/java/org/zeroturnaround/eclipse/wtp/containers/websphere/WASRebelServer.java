/*
 * Gives a WebSphere server its argument store, JVM detection and class-sharing flag, all of which
 * depend on the server's server.xml. getServerXmlPath finds that file. In this class it asks the
 * IBM WAS adapter for the install path, profile name and server name, then lets WebsphereUtil pick
 * the first valid cell and node directories. A subclass changes only that path lookup, and the
 * other methods follow it.
 */
package org.zeroturnaround.eclipse.wtp.containers.websphere;

import com.ibm.ws.ast.st.common.core.internal.AbstractWASServer;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.common.Function0;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.WebSphereXmlArgStore;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.server.websphere.WASVariables;
import org.zeroturnaround.eclipse.wtp.launching.RebelServer;
import org.zeroturnaround.jrebel.client.args.RebelArgs;
import org.zeroturnaround.jrebel.client.logger.Log;

public class WASRebelServer extends RebelServer {

    private static final Log log = Log.getInstance(WASRebelServer.class);

    /**
     * Arguments are stored in the server's server.xml.
     */
    @Override
    public IPersistentArgStore getArgStore(IServer server, IServerWorkingCopy workingCopy) throws CoreException {
      log.trace("WASRebelServer.getArgStore. server: " + server + " workingCopy: " + workingCopy);
        
      return new WebSphereXmlArgStore(new File(getServerXmlPath(server)));
    }


  protected void modifyArgumentsOnJRebelEnabledChange(IServer server, ArgChanges changes,  boolean enable, JavaVM vm) {
    // SHARECLASSES_NONE is added only when enabling on an IBM JVM. Disabling, or enabling on any
    // other JVM, removes it, so a flag left from an earlier IBM setup is cleared.
    if (enable && vm.isIBM()){
      changes.add(RebelArgs.SHARECLASSES_NONE);
    } else {
      changes.remove(RebelArgs.SHARECLASSES_NONE);
    }
	}


	public JavaVM getJVM(IServer server) throws CoreException {
        // Starts as none, so any failure reading server.xml, including a missing file, falls
        // through to the default below.
        Object value = Maybe.none();
        try {
            WASVariables was = WASVariables.fromServerXmlPath(new File(getServerXmlPath(server)));
            value = was.getJavaHome();
        } 
        catch (Exception e) {
            log.error(e);
        }

        final IServer finalServer = server;
        // The function runs only when no Java home was read. It then uses <runtime location>/java
        // with "%20" decoded, so ".../WAS%20Base" becomes ".../WAS Base/java".
        String javaHome = (String) ((Maybe) value).getOrElse(new Function0<String>() {
            @Override
            public String apply() {
                String javaHome = finalServer.getRuntime().getLocation().append("java").toOSString();
                if (javaHome != null && javaHome.contains("%20"))
                    javaHome = javaHome.replace("%20", " ");
                return javaHome;
            }
        });

        log.info("[bootstrap generator] Resolved WAS Java runtime to: " + javaHome);
        return JavaVM.getJavaJVM(javaHome);
    }

    // server.xml path resolution for the Eclipse WAS adapter
    protected String getServerXmlPath(IServer server) throws CoreException {
        try {
            AbstractWASServer wasServer = getWASServer(server);
            log.trace("WebsphereUtil.getServerXmlPath. server: " + wasServer);
            
            String installPath = wasServer.getWebSphereInstallPath();
            log.trace("[jrebel WAS integration] server install path: " + installPath);
                
            // The adapter can report the install path with URL-encoded spaces. Only "%20" is
            // decoded here; other escapes stay as they are.
            if (installPath != null && installPath.contains("%20")) {
                installPath = installPath.replace("%20", " ");

                log.trace("[jrebel WAS integration] server install path cleaned: " + installPath);
            }
            
            String profileName = wasServer.getProfileName();
            String baseServerName = wasServer.getBaseServerName();

            log.info(" -- server params are: { installPath=" + installPath + 
                " profileName=" + profileName + " baseServerName=" + baseServerName + "}");
            
            String profilePath = WebsphereUtil.getProfilePath(installPath, profileName);
            // The two-argument overload picks the first cell and node directories that pass
            // verification, and it returns null if none are found.
            return WebsphereUtil.getServerXmlPath(profilePath, baseServerName);
        }
        catch (CoreException e) {
            // The error is logged and then rethrown, so callers still receive the CoreException.
            log.error(e);
            throw e;
        }
    }

    private static AbstractWASServer getWASServer(IServer server) throws CoreException {
        // Asks the server for its WAS adapter and loads it if needed; the result is cast directly
        // to the adapter type.
        AbstractWASServer wasServer = (AbstractWASServer) server.loadAdapter(AbstractWASServer.class,
            new NullProgressMonitor());
        log.info(" -- wasServer is : " + wasServer.toString());

        return wasServer;        
    }
}

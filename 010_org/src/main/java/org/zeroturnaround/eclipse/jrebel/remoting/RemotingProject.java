/*
 * Acts as the Eclipse project nature for remoting and as the remoting library's Project view of
 * one Eclipse project, keeping its settings in the workspace's persistent and session properties.
 * getConf builds the Configuration lazily from rebel.xml and rebel-remote.xml and rebuilds it when
 * either file's local timestamp is newer than the last build; build problems become markers and
 * console errors. Deployment ids and per-URL hash caches live in session properties, so they last
 * only for the session, while URLs, credentials and flags are persistent. doMigrations raises a
 * stored project version from 1 to 3, moving old remote 1.0 URL and authentication properties into
 * a module-specific server. Many methods use project without a null check, so setProject must have
 * run first.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;
import com.talnolio.jrebel.remoting.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;
import org.zeroturnaround.eclipse.EclipseIdeProject;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseFileNavigator;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;
import org.zeroturnaround.eclipse.jrebel.remoting.hostenv.EclipseEnvironmentOptions;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.nature.property.BooleanProjectProperty;
import org.zeroturnaround.eclipse.nature.property.IntegerProjectProperty;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;
import org.zeroturnaround.eclipse.util.LicenseStatusProvider;
import org.zeroturnaround.eclipse.util.RemoteDeploymentURLsManager;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Remoting project for managing current project and it's nature etc.
 */
public class RemotingProject extends Project implements IProjectNature, IRemotingProject {

  public static final String NATURE_ID = "org.zeroturnaround.eclipse.remoting.remotingNature";

  /**
   * Marker type that addError creates; each getConf rebuild first deletes all markers of this type
   * on the project and its descendants.
   */
  public static final String REMOTING_PROBLEM = "org.zeroturnaround.eclipse.remoting.rebelRemotingProblem";

  /**
   * Session property holding a single String deployment id; getDeploymentId returns "" when it is
   * absent or not a String.
   */
  public static final QualifiedName QN_DEPLOYMENT_ID = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentId"); //$NON-NLS-1$
  /**
   * Session property holding a HashMap from URL to deployment id, created once in setProject and
   * read and written by the URL-taking deployment id methods.
   */
  public static final QualifiedName QN_DEPLOYMENT_IDS = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentIds"); //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * Persistent remote 1.0 property: URLs each ending in "/", joined by spaces, written by
   * setRemoteUrl(s) and read back only by getRemoteUrlsRemote10.
   */
  public static final QualifiedName QN_DEPLOYMENT_URL = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentUrl"); //$NON-NLS-1$
  /**
   * Persistent copy of the URL list; setRemoteUrls writes it together with QN_DEPLOYMENT_URL, and
   * setProject seeds it from that property and feeds it to RemoteDeploymentURLsManager.
   */
  public static final QualifiedName QN_DEPLOYMENT_URL_CONFIGURED =
      new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentUrlConfigured"); //$NON-NLS-1$
  /**
   * Holds "true" when remoting is off; the property is removed rather than set to "false" when it
   * is on.
   */
  public static final QualifiedName QN_REMOTING_DISABLED = new QualifiedName("org.zeroturnaround.eclipse.remoting", "remotingDisabled"); //$NON-NLS-1$
  /**
   * Remote 1.0 credentials, read only by migrateToRemote20 when it builds the module-specific
   * server.
   */
  public static final QualifiedName QN_AUTH_USERNAME = new QualifiedName("org.zeroturnaround.eclipse.remoting", "authUsername"); //$NON-NLS-1$
  public static final QualifiedName QN_AUTH_PASSWORD = new QualifiedName("org.zeroturnaround.eclipse.remoting", "authPassword"); //$NON-NLS-1$
  /**
   * Holds "false" to keep files, and is absent otherwise; absence means missing files are deleted
   * on sync.
   */
  public static final QualifiedName QN_DELETE_MISSING_FILES_ON_SYNC =
      new QualifiedName("org.zeroturnaround.eclipse.remoting", "deleteMissingFilesOnSync"); //$NON-NLS-1$
  /**
   * Session property holding a map from server URL to that server's file hash cache, created
   * lazily by getHashCache(URL).
   */
  public static final QualifiedName QN_HASHCACHES = new QualifiedName("org.zeroturnaround.eclipse.remoting", "fileHashCaches"); //$NON-NLS-1$
  @Deprecated
  public static final QualifiedName QN_NEEDS_REMOTE_20_MIGRATION = new QualifiedName("org.zeroturnaround.eclipse.remoting", "needsRemote20Migration"); //$NON-NLS-1$
  /**
   * Integer version stored per project; doMigrations compares it with the constants below to
   * decide which migrations still have to run.
   */
  public static final QualifiedName QN_PROJECT_VERSION = new QualifiedName("org.zeroturnaround.eclipse", "projectVersion"); //$NON-NLS-1$

  /**
   * 1 means no migration recorded, 2 means remote 2.0 migration done, 3 means the delete files
   * setting was copied to the project; migrations only ever raise the value.
   */
  private static final int PROJECT_VERSION_DEFAULT  = 1;
  private static final int PROJECT_VERSION_REMOTE_20 = 2;
  private static final int PROJECT_VERSION_PROJECT_DELETE_FILES = 3;

  private IProject project;

  /** True if this project still has to be migrated to remote 2.0. */
  @Deprecated
  private final BooleanProjectProperty needsRemote20Migration;

  /**
   * Read with PROJECT_VERSION_DEFAULT when the project has no stored version.
   */
  private final IntegerProjectProperty projectVersion;

  /**
   * Cached result of the last successful build; null makes the next getConf rebuild.
   */
  private Configuration conf;

  /**
   * Wall-clock time when the last rebuild started, compared with the local timestamps of rebel.xml
   * and rebel-remote.xml.
   */
  private long confTimestamp = 0;

  /**
   * Logger
   */
  private static final Log log = Log.getInstance(RemotingProject.class);

  /** If there is a deployment url in file, it will be read on constructor time. */
  private URL deploymentUrlFromFile;

  /** Listener passed on when rebel-remote.xml is rewritten. */
  private IRebelRemotingProvider.SaveListener remotingGeneratorListener;


  /**
   * The constructor Eclipse uses for the nature; it sets the project afterwards. With no project,
   * readDeploymentUrlFromRebelRemoteXml does nothing. A later setProject call does not read
   * deploymentUrlFromFile.
   */
  public RemotingProject() {
    this(null);
  }

  /**
   * The base class receives a wrapper around a possibly null project; setProject later replaces it
   * through overrideIdeModule. The migration flag defaults to true, so a project with no stored
   * flag counts as still needing remote 2.0 migration.
   */
  public RemotingProject(IProject project) {
    super(new EclipseIdeProject(project));
    if (project != null) {
      setProject(project);
    }
    // Runs before the two property fields are assigned; it only touches deploymentUrlFromFile and
    // the static logger.
    readDeploymentUrlFromRebelRemoteXml(project);
    needsRemote20Migration = new BooleanProjectProperty(QN_NEEDS_REMOTE_20_MIGRATION, true);
    projectVersion = new IntegerProjectProperty(QN_PROJECT_VERSION, PROJECT_VERSION_DEFAULT);
  }


  /**
   * Attempts to get deployment URL from rebel-remote.xml.
   * Method fails silently. Exceptions are logged.
   * Sets {@link #deploymentUrlFromFile} to found value.
   */
  private void readDeploymentUrlFromRebelRemoteXml(IProject project) {
    InputStream is = null;
    String stringValue = null;
    try {
      if (project != null) {
        // Looks the file up among the project's classpath folders; a missing file leaves
        // deploymentUrlFromFile null.
        IFile file = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
        log.trace("getting deployment URL from rebel-remote.xml file");
        if (file != null && file.exists()) {
          is = file.getContents();
          XMLElement xml = XmlUtil.parse(is);

          // Text of the deploymentUrl child element; with no such element stringValue stays null
          // and no URL is stored.
          stringValue = XmlUtil.getChildElementContent(xml, "deploymentUrl");
          log.trace("value in xml: " + stringValue);
          if (stringValue != null) {
            // A malformed value throws MalformedURLException, whose handler logs the rejected text
            // still held in stringValue.
            deploymentUrlFromFile = new URL(stringValue);
            log.info("using URL from xml file: " + deploymentUrlFromFile);
          }
        }
      }
    } catch (CoreException e) {
      log.error("got CoreException", e);
    } catch (XMLParseException e) {
      log.error("got XMLParseException", e);
    } catch (MalformedURLException e) {
      log.error("Invalid URL format for " + stringValue, e);
    } catch (IOException e) {
      log.error("got IOException", e);
    } finally {
      // The stream is closed on every path, and close failures are ignored so they cannot hide the
      // original error.
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Returns project name.
   *
   * @return project name
   */
  public String getName() {
    return project == null ? "(unnamed)" : project.getName();
  }

  /** {@inheritDoc} */
  public URL getRemoteUrl() {
    // Uses only the first server in the sync list; returns null when the list is empty, the server
    // has no URL, or the URI cannot become a URL.
    List<RemoteServerConfiguration> servers = getRemoteServersForSync();
    if (!servers.isEmpty()) {
      try {
        URI url = servers.get(0).getUrl();
        if (url == null) {
          return null;
        }
        return url.toURL();
      } catch (MalformedURLException e) {
        log.warn("Failed to convert URI: " + servers.get(0).getUrl());
        return null;
      }
    } else {
      return null;
    }
  }

  /** {@inheritDoc} */
  public URL[] getRemoteUrls() {
    // Null when no project is set, and also, at the end, when no server yields a valid URL, never
    // an empty array.
    if (project == null) {
      return null;
    }

    ArrayList<URL> serverUrls = new ArrayList<URL>();
    for (RemoteServerConfiguration server : getRemoteServersForSync()) {
      try {
        URI uri = server.getUrl();
        if (uri != null) {
          // Servers without a URL are skipped; invalid URLs are logged and skipped without
          // stopping the loop.
          serverUrls.add(uri.toURL());
        }
      } catch (MalformedURLException e) {
        log.error("Invalid remote URL[" + server.getUrl() + "]");
      }
    }
    return serverUrls.isEmpty() ? null : serverUrls.toArray(new URL[serverUrls.size()]);
  }

  /**
   * Returns the deployment URLs stored in the old project properties, including the one from rebel-remote.xml.
   */
  @SuppressWarnings("deprecation")
  private URL[] getRemoteUrlsRemote10() {
    // Reads the remote 1.0 property; with no property the result is just the rebel-remote.xml URL,
    // or null when that is also absent.
    try {
      String remoteUrlsString = project.getPersistentProperty(QN_DEPLOYMENT_URL);
      if (remoteUrlsString == null) {
        if (deploymentUrlFromFile != null) {
          return new URL[] { deploymentUrlFromFile };
        } else {
          return null;
        }
      }

      String[] urlsAsStringArray = remoteUrlsString.split(" +");
      // The set drops duplicates, including a file URL equal to a stored one, and the returned
      // order is not defined.
      Set<URL> set = new HashSet<URL>();
      for (String s : urlsAsStringArray) {
        // One malformed entry makes the whole read fail and return null.
        set.add(new URL(s));
      }
      // add url of rebel-remote.xml to set of deploymentUrls
      if (deploymentUrlFromFile != null) {
        set.add(deploymentUrlFromFile);
      }
      return set.toArray(new URL[0]);
    } catch (CoreException e) {
      log.error(e);
      return null;
    } catch (MalformedURLException e) {
      log.error(e);
      return null;
    }
  }

  /** {@inheritDoc} */
  @SuppressWarnings("deprecation")
  @Deprecated
  public void setRemoteUrl(URL remoteUrl) {
    // Without a project nothing is stored. Unlike setRemoteUrls, this leaves
    // QN_DEPLOYMENT_URL_CONFIGURED untouched.
    if (project == null) {
      return;
    }
    try {
      if (remoteUrl != null) {
        String url = remoteUrl.toExternalForm();
        if (!url.endsWith("/")) {
          url += "/";
        }
        this.project.setPersistentProperty(QN_DEPLOYMENT_URL, url);
      } else {
        this.project.setPersistentProperty(QN_DEPLOYMENT_URL, null);
      }
    } catch (CoreException e) {
      log.error(e);
    }
  }

  /** {@inheritDoc} */
  @SuppressWarnings("deprecation")
  @Deprecated
  public void setRemoteUrls(URL[] urls) {
    if (project == null) {
      return;
    }
    try {
      if (urls != null) {
        StringBuffer sb = new StringBuffer();
        for (URL url : urls) {
          String urlString = url.toExternalForm();
          if (!urlString.endsWith("/")) {
            urlString += "/";
          }
          sb.append(urlString).append(' ');
        }
        this.project.setPersistentProperty(QN_DEPLOYMENT_URL, sb.toString());
        this.project.setPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED, sb.toString());
      } else {
        // A null array removes both properties instead of storing an empty list.
        this.project.setPersistentProperty(QN_DEPLOYMENT_URL, null);
        this.project.setPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED, null);
      }
    } catch (CoreException e) {
      log.error(e);
    }
  }

  /** {@inheritDoc} **/
  public EnvironmentOptions getEnvironmentOptions() {
    return EclipseEnvironmentOptions.getInstance();
  }

  /** {@inheritDoc} */
  public Configuration getConf() {
    // Decides whether to rebuild: always when nothing is cached, otherwise only when either
    // configuration file changed after confTimestamp.
    boolean rebuild = false;
    if (conf == null) {
      log.info("Conf is NULL, must do rebuild");
      rebuild = true;
    } else {
      // With a cached configuration a missing file throws RuntimeException, whereas the rebuild
      // branch below reports it with a marker and returns null.
      IFile rebelXml = ProjectHelper.findClasspathFile(project, "rebel.xml", false);
      if (rebelXml == null) {
        throw new RuntimeException("Missing rebel.xml for project " + project.getName());
      }
      IFile rebelRemoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
      if (rebelRemoteXml == null) {
        throw new RuntimeException("Missing rebel-remote.xml for project " + project.getName());
      }

      // Example: built at time 1000, rebel.xml saved at 1500, so 1500 > 1000 triggers a rebuild.
      if (rebelXml.getLocalTimeStamp() > confTimestamp || rebelRemoteXml.getLocalTimeStamp() > confTimestamp) {
        log.info("timestamps changed, should rebuild");
        rebuild = true;
      }
    }

    if (rebuild) {
      // Clear old markers
      try {
        // Removes markers of exactly this type, not subtypes, on the project and all its members;
        // failures are ignored.
        project.deleteMarkers(REMOTING_PROBLEM, false, IResource.DEPTH_INFINITE);
      } catch (CoreException e) {}

      // Recorded before the files are read, so a file edited during the build has a newer
      // timestamp and triggers another rebuild.
      confTimestamp = System.currentTimeMillis();

      IFile rebelXml = ProjectHelper.findClasspathFile(project, "rebel.xml", false);
      IFile rebelRemoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
      if (rebelXml == null) {
        try {
          addError(project, "Missing rebel.xml", 0);
        } catch (CoreException e) {
          log.error(e);
        }

        String message = "Searched from " + ProjectHelper.findClasspathFileFolders(project, "rebel.xml", false);
        log.info(message);
        RemotingConsole.error(message);
        // Returns null without changing conf, so a configuration cached earlier is kept.
        return null;
      }

      if (rebelRemoteXml == null) {
        try {
          addError(project, "Missing rebel-remote.xml", 0);
        } catch (CoreException e) {
          log.error(e);
        }

        String message = "Searched from " + ProjectHelper.findClasspathFileFolders(project, "rebel-remote.xml", true);
        log.info(message);
        RemotingConsole.error(message);
        return null;
      }

      try {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder(
            new EclipseSource(rebelXml),
            new EclipseSource(rebelRemoteXml),
            project.getLocation().toFile(),
            EnvironmentUtil.getWorkspaceLocationAsFile()
            );

        // On ConfigurationError conf keeps its previous value, possibly null, and because
        // confTimestamp already advanced no rebuild happens until a file changes again.
        conf = configurationBuilder.build();
      } catch (ConfigurationError e) {
        try {
          addError(project, e.getMessage(), 0);
        } catch (CoreException e1) {}
      }
    }

    return conf;
  }

  /**
   * Writes the message to the remoting console, then creates an error marker; callers here pass 0,
   * so no line attribute is set.
   */
  private static void addError(IResource resource, String msg, int lineNumber) throws CoreException {
    RemotingConsole.error(msg);
    IMarker marker = resource.createMarker(REMOTING_PROBLEM);
    marker.setAttribute(IMarker.MESSAGE, msg);
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
    if (lineNumber > 0) {
      marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
    }
  }

  /**
   * Sets current configuration.
   *
   * @param conf
   *            configuration
   */
  public void setConf(Configuration conf) {
    // confTimestamp is not changed, so a later getConf still rebuilds when either file is newer
    // than the last recorded build.
    this.conf = conf;
  }

  /**
   * Returns project instance.
   *
   * @return project
   */
  public IProject getProject() {
    return project;
  }

  /** Sets project for this nature. */
  public void setProject(IProject project) {
    // The field is assigned even for null, in which case only an error is logged.
    this.project = project;
    if (project != null) {
      // Replaces the wrapper created in the constructor, which may have wrapped null.
      super.overrideIdeModule(new EclipseIdeProject(project));
      // initialize client data
      try {
        // this is supposed to return null if nothing is set, meaning we need to create the map.
        if (project.getSessionProperty(QN_DEPLOYMENT_IDS) == null) {
          // Created only when absent, so the per-URL deployment id map survives repeated
          // setProject calls within a session.
          project.setSessionProperty(QN_DEPLOYMENT_IDS, new HashMap<URL, String>());
        }
      } catch (CoreException e) {
        e.printStackTrace();
      }

      try {
        String configuredURLs = (String) project.getPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED);
        // when no configured urls are stored yet, copy the deployment urls into that field
        if (configuredURLs == null) {
          // Seeds the configured list from the remote 1.0 list once; if that is also unset the
          // property stays unset.
          project.setPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED, project.getPersistentProperty(RemotingProject.QN_DEPLOYMENT_URL));
        }
      } catch (CoreException e) {}

      try {
        String urls = (String) project.getPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED);
        if (urls != null) {
          RemoteDeploymentURLsManager urlManager = RemoteDeploymentURLsManager.getInstance();
          // Each stored URL is registered with itself as both arguments, and the manager commits
          // once after the loop.
          for (String url : urls.split(" +")) {
            urlManager.addDeploymentURLIfMissing(url, url);
          }
          urlManager.commit();
        }
      } catch (CoreException e) {}
    } else {
      log.error("IProject should never be set to null");
    }
  }


  /**
   * Returns session id for remoting purposes.
   *
   * @return session uuid
   */
  public String getSessionId() {
    // Read from a static field of EclipseRemotingClient, so every project returns the same session
    // id.
    return EclipseRemotingClient.sessionId;
  }

  /**
   * Returns deployment id for remoting purposes.
   *
   * @return deployment id
   */
  public String getDeploymentId() {
    try {
      // Returns "" instead of null when nothing or a non-String is stored, or when the lookup
      // fails.
      Object prop = project.getSessionProperty(RemotingProject.QN_DEPLOYMENT_ID);
      if (prop instanceof String) {
        return (String) prop;
      } else
        return "";
    } catch (CoreException e) {
      return "";
    }
  }

  @SuppressWarnings("unchecked")
  public String getDeploymentId(URL url) {
    try {
      // Uses the map created in setProject; an unknown URL gives null. Only a CoreException falls
      // back to the base class.
      HashMap<URL, String> map = (HashMap<URL, String>) project.getSessionProperty(RemotingProject.QN_DEPLOYMENT_IDS);
      return map.get(url);
    } catch (CoreException e) {
      e.printStackTrace();
      return super.getDeploymentId(url);
    }
  }

  /**
   * Sets deployment id to be saved in session properties.
   *
   * @param id  deployment id
   */
  public void setDeploymentId(String id) {
    try {
      project.setSessionProperty(RemotingProject.QN_DEPLOYMENT_ID, id);
    } catch (CoreException e) {
      ;
    }
  }

  @SuppressWarnings("unchecked")
  public void setDeploymentId(String id, URL url) {
    try {
      // Stores the id in the session map, then always also passes it to the base class, even after
      // a failed lookup.
      HashMap<URL, String> map = (HashMap<URL, String>) project.getSessionProperty(RemotingProject.QN_DEPLOYMENT_IDS);
      map.put(url, id);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    super.setDeploymentId(id, url);
  }

  /**
   * Get project specific setting to delete files on sync. If property not set, {@code true} is returned.
   *
   * @return {@code true} if files should be deleted on sync
   */
  public boolean getDeleteFilesOnSync() {
    try {
      // Any value other than "false", including an unset property, means true; on failure true is
      // also returned.
      return !"false".equals(project.getPersistentProperty(QN_DELETE_MISSING_FILES_ON_SYNC));
    } catch (CoreException e) {
      log.error(e);
      return true;
    }
  }

  /**
   * Set project specific setting to delete files on sync.
   */
  public void setDeleteFilesOnSync(boolean delete) {
    try {
      // true removes the property, so the default and an explicit true look the same.
      project.setPersistentProperty(QN_DELETE_MISSING_FILES_ON_SYNC, delete ? null : "false");
    } catch (CoreException e) {
      log.error(e);
    }
  }

  /**
   * The server argument is not used; the project-wide setting applies to every server.
   */
  public boolean getDeleteFilesOnSync(RemoteServerConfiguration server) {
    // the project-wide setting applies to every server
    return getDeleteFilesOnSync();
  }

  /**
   * Returns the project's hash cache.
   */
  public Map<String, String> getHashCache() {
    // Project-wide cache kept by FileHashCache, separate from the per-URL caches of
    // getHashCache(URL).
    return FileHashCache.getProjectCache(project);
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getHashCache(URL url) {
    try {
      // Creates the URL map on first use; e.g. the first call for a URL stores an empty map and
      // returns it, and later calls return that same map, so changes by the caller last for the
      // session.
      Object o = project.getSessionProperty(QN_HASHCACHES);
      Map<URL, Map<String, String>> hashCaches;
      if (o == null) {
        hashCaches = new HashMap<URL, Map<String, String>>();
        project.setSessionProperty(QN_HASHCACHES, hashCaches);
      } else {
        hashCaches = (Map<URL, Map<String, String>>) o;
      }
      if (!hashCaches.containsKey(url)) {
        hashCaches.put(url, new HashMap<String, String>());
      }
      return hashCaches.get(url);
    } catch (CoreException e) {
      return super.getHashCache(url);
    }
  }

  public FileNavigator getFileProvider() {
    // Creates a new navigator on each call.
    return new EclipseFileNavigator(project);
  }

  /**
   * Remote 1.0 password, or null when unset or on failure; only migrateToRemote20 reads it.
   */
  private String getPasswordRemote10() {
    try {
      return project.getPersistentProperty(QN_AUTH_PASSWORD);
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  private String getUsernameRemote10() {
    try {
      return project.getPersistentProperty(QN_AUTH_USERNAME);
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  public boolean isRemotingDisabled() {
    try {
      // Only the exact value "true" disables remoting; failures count as enabled.
      return "true".equals(project.getPersistentProperty(QN_REMOTING_DISABLED));
    } catch (CoreException e) {
      log.error(e);
      return false;
    }
  }

  public void setRemotingDisabled(boolean isOff) {
    try {
      project.setPersistentProperty(QN_REMOTING_DISABLED, isOff ? "true" : null);
    } catch (CoreException e) {
      log.error(e);
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.resources.IProjectNature#configure()
   */
  public void configure() throws CoreException {
    // Does nothing when the remoting builder is already in the build spec; otherwise it appends
    // the builder as the last command.
    IProjectDescription desc = project.getDescription();
    ICommand[] commands = desc.getBuildSpec();

    for (int i = 0; i < commands.length; ++i) {
      if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.remoting.remotingBuilder")) {
        return;
      }
    }

    ICommand[] newCommands = new ICommand[commands.length + 1];
    System.arraycopy(commands, 0, newCommands, 0, commands.length);
    ICommand command = desc.newCommand();
    command.setBuilderName("org.zeroturnaround.eclipse.remoting.remotingBuilder");
    newCommands[newCommands.length - 1] = command;
    desc.setBuildSpec(newCommands);
    project.setDescription(desc, null);
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.resources.IProjectNature#deconfigure()
   */
  public void deconfigure() throws CoreException {
    // Removes only the first matching builder, e.g. [A, R, B] with R at index 1 becomes [A, B];
    // without a match the description is not saved.
    IProjectDescription description = getProject().getDescription();
    ICommand[] commands = description.getBuildSpec();
    for (int i = 0; i < commands.length; ++i) {
      if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.remoting.remotingBuilder")) {
        ICommand[] newCommands = new ICommand[commands.length - 1];
        System.arraycopy(commands, 0, newCommands, 0, i);
        System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
        description.setBuildSpec(newCommands);
        project.setDescription(description, null);
        return;
      }
    }
  }

  /**
   * Sets listener used when rebel-remote.xml is saved.
   */
  public RemotingProject setRemotingGeneratorListener(IRebelRemotingProvider.SaveListener remotingGeneratorListener) {
    // Returns this for chaining; the background job reads the listener when it runs, so a later
    // change still takes effect.
    this.remotingGeneratorListener = remotingGeneratorListener;
    return this;
  }

  /**
   * Regenerates rebel-remote.xml through the editor in a background job.
   */
  private void deletePublicKey() {
    // Runs asynchronously in the workspace, regenerating rebel-remote.xml through
    // RebelRemoteEditor and saving it with the current listener. Errors are only logged, and the
    // job always reports OK.
    WorkspaceJob deletePublicKey = new WorkspaceJob("Migrating rebel-remote.xml file.") {

      @Override
      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        IFile rebelRemoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
        if (rebelRemoteXml != null) {
          try {
            RemotingXmlGenerator generator = new RemotingXmlGenerator(project, JavaCore.create(project));
            RebelRemoteEditor editor = new RebelRemoteEditor(new EclipseSource(rebelRemoteXml));
            byte[] bytes = editor.generateXml();
            generator.saveRebelRemoteXml(bytes, rebelRemoteXml, null, remotingGeneratorListener);
          } catch (IOException e) {
            log.error(e);
          } catch (CoreException e) {
            log.error(e);
          } catch (RemotingException e) {
            log.error(e);
          }
        }
        return Status.OK_STATUS;
      }
    };
    deletePublicKey.schedule();
  }

  public boolean hasLicense() {
    return LicenseStatusProvider.getInstance().hasLicense();
  }

  /**
   * {@inheritDoc}
   * @return Additional headers that indicate that this is an Eclipse plugin.
   */
  public synchronized Map<String, String> getAdditionalHeaders() {
    // Headers come from the embedded licensing, given the latest license info and the IDE name
    // "Eclipse".
    Licensing.SDKLicenseInfo info = LicenseStatusProvider.getInstance().getLatestLicenseInfo();
    return JRebel.getEmbeddedLicensing().getAdditionalHeadersForRemotingRequest(info, "Eclipse");
  }

  /**
   * Performs the following migrations. Each one only runs if the project version is below its target version.
   *
   * <ol>
   * <li>Sets the project version. See {@link #migrateToProjectVersioning()}.</li>
   * <li>Migrates the old project settings to remote 2.0. See {@link #migrateToRemote20()}.</li>
   * <li>Copies the module-specific server's delete files setting to the project. See {@link #migrateToProjectSpecificDeleteFilesOnServer()}.</li>
   * </ol>
   */
  public synchronized void doMigrations() {
    // Order matters: versioning first moves projects whose flag is false from 1 to 2, so the
    // remote 2.0 step skips them; e.g. version 1 with the flag false ends at 3 without remote 2.0
    // work, and with the flag true both migrations run.
    migrateToProjectVersioning();
    migrateToRemote20();
    migrateToProjectSpecificDeleteFilesOnServer();
  }

  /**
   * If not done yet, migrate project to be versioned.<br>
   * This is a special case. As we're adding project versioning we must always
   * ensure that all projects which are migrated get set to the version specified
   * by {@link #PROJECT_VERSION_REMOTE_20}. However, all projects that have the
   * {@link #needsRemote20Migration} flag set, will be left untouched, and will get
   * migrated when {@link #migrateToRemote20()} method is called.
   */
  private void migrateToProjectVersioning() {
    // Example: version 1 and flag false becomes 2; version 1 and flag true stays 1 for
    // migrateToRemote20.
    if (projectVersion.get(project) == PROJECT_VERSION_DEFAULT && !needsRemote20Migration.get(project)) {
      projectVersion.set(project, PROJECT_VERSION_REMOTE_20);
    }
  }

  /**
   * Performs migration to remote 2.0.
   * The old deployment URL and authentication settings are moved into a module-specific server;
   * the URL is only carried over when exactly one was configured.
   */
  @SuppressWarnings("deprecation")
  private synchronized void migrateToRemote20() {
    if (((Integer) projectVersion.get(project)).intValue() >= PROJECT_VERSION_REMOTE_20) {
      return;
    }

    log.info("migrateToRemote20 - " + project.getName());
    try {
      URL[] deploymentUrls = getRemoteUrlsRemote10();
      if (deploymentUrls != null && deploymentUrls.length > 0) {

        // A URL is carried over only when exactly one is stored; with two or more the server is
        // created without a URL but still with the authentication settings.
        URL urlForNewServer = deploymentUrls.length == 1 ? deploymentUrls[0] : null;

        RemoteServerConfiguration server = new RemoteServerConfiguration();
        if (urlForNewServer != null) {
          try {
            server.setUrl(urlForNewServer.toURI());
          } catch (URISyntaxException e) {
            // This early return skips regenerating rebel-remote.xml, but the finally block still
            // records version 2, so the migration is not tried again.
            log.error("failed to migrate URL " + deploymentUrls[0], e);
            return;
          }
        }
        server.setSyncEnabled(true);
        server.setDeleteFilesOnServer(getDeleteFilesOnSync());
        server.setHttpBasicAuthenticationPassword(getPasswordRemote10());
        server.setHttpBasicAuthenticationUser(getUsernameRemote10());
        // HTTP basic authentication is switched on only when both username and password are
        // non-blank; e.g. user "admin" with password "  " leaves it off.
        server.setUseHttpBasicAuthentication(getUsernameRemote10() != null && !getUsernameRemote10().trim().isEmpty() && getPasswordRemote10() != null && !getPasswordRemote10().trim().isEmpty());
        server.setUseServerAuthentication(false);

        // set the server to be module specific and add server to settings
        RemoteServerConfigurations.getInstance().setServerSelection(getIdeModule(), RemoteServerConfigurations.ServerSelection.MODULE);
        log.info("migrated setting");
        RemoteServerConfigurations.getInstance().setModuleSpecificRemoteServer(getIdeModule(), server);
        log.info("migrated server " + server);
      }

      // regenerate rebel-remote.xml
      deletePublicKey();

    } catch (Exception e) {
      log.error("failed to migrate project", e);
    } finally {
      // save migration
      projectVersion.set(project, PROJECT_VERSION_REMOTE_20);
    }
  }

  /**
   * Migrates the delete files setting to the project.
   *
   * When the module-specific server does not delete files on the server,
   * the project's 'delete files on sync' setting is set to {@code false}.
   */
  private void migrateToProjectSpecificDeleteFilesOnServer() {
    if (((Integer) projectVersion.get(project)).intValue() >= PROJECT_VERSION_PROJECT_DELETE_FILES) {
      return;
    }

    try {
      RemoteServerConfigurations.ServerSelection serverSelection = RemoteServerConfigurations.getInstance().getServerSelection(getIdeModule());
      // Only module-specific selection is copied; other selections leave the project setting
      // untouched.
      if (RemoteServerConfigurations.ServerSelection.MODULE.equals(serverSelection)) {
        RemoteServerConfiguration remoteServer = RemoteServerConfigurations.getInstance().getModuleSpecificRemoteServer(getIdeModule());
        // Only false is copied, because an unset project property already means true. If this
        // lookup throws, the finally still records version 3 and the exception goes to the caller.
        if (!remoteServer.isDeleteFilesOnServer()) {
          setDeleteFilesOnSync(false);
        }
      }
    } finally {
      // save migration
      projectVersion.set(project, PROJECT_VERSION_PROJECT_DELETE_FILES);
    }
  }

}

/*
 * Keeps one settings profile backed by a <profile>.properties file in the .jrebel folder under the
 * user home. Each registered Option gets a listener that calls scheduleSave, and the loading flag
 * mutes those calls while loadFromFile repopulates state. Loading consumes keys in stages: first
 * rebel.plugins and the custom plug-in flags, then the option keys, then the built-in plug-in
 * flags when a jar is given. Any keys left over become custom properties. save rebuilds the whole
 * file from the same parts.
 */
package org.zeroturnaround.jrebel.client.config;

import com.talnolio.jrebel.conf.bus.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.plugin.PluginUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.common.options.ComputedOption;
import org.zeroturnaround.jrebel.client.common.options.IOption;
import org.zeroturnaround.jrebel.client.common.options.IValueChangedListener;
import org.zeroturnaround.jrebel.client.common.options.InvertedBooleanOption;
import org.zeroturnaround.jrebel.client.common.options.Option;
import org.zeroturnaround.jrebel.client.spi.JRebelClientHost;

public class JRebelConfiguration {

  public static final String REBEL_PROPERTIES = "rebel.properties";

  /**
   * Format marker written by save; it is listed in HIDDEN_PROPERTIES so loading does not turn it
   * into a custom property.
   */
  private static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";
  private static final String DEFAULT_PROFILE_KEY = "jrebel";

  /**
   * Entries are created only in the static block, so "jrebel" is the only key.
   */
  private static final Map<String, JRebelConfiguration> profiles = new HashMap<String, JRebelConfiguration>();

  private static final Set<String> HIDDEN_PROPERTIES = new HashSet<String>();

  //=================
  // Static
  //=================

  static {
    // Default profile
    profiles.put(DEFAULT_PROFILE_KEY, new JRebelConfiguration(DEFAULT_PROFILE_KEY));
    HIDDEN_PROPERTIES.add(REBEL_PROPERTIES_VERSION);
  }

  public static File getConfigurationDirectory() {
    return new File(System.getProperty("user.home"), ".jrebel");
  }

  /**
   * Precondition: profileName must be a registered key, because an unknown name gives null and the
   * initialized check then throws NullPointerException. The first call loads without a jar, so
   * built-in plug-in flags stay among the custom properties.
   */
  public static JRebelConfiguration getProfile(String profileName) {
    JRebelConfiguration profile = profiles.get(profileName);
    if (!profile.initialized) {
      profile.loadFromFile(profile.getConfigurationFile(), null);
      profile.initialized = true;
    }
    return profile;
  }

  public static JRebelConfiguration getDefault() {
    return getProfile(DEFAULT_PROFILE_KEY);
  }

  //=================
  // State
  //=================

  private boolean initialized = false;

  private final String profileName;
  /**
   * Turns on only when loading.
   */
  private volatile boolean loading = false;

  /**
   * State that is not directly accessible through an Option.
   */
  private final Map<String, Boolean> pluginEnablement = new HashMap<String, Boolean>();
  /**
   * Rebuilt from rebel.plugins on each load.
   */
  private final List<CustomPlugin> customPlugins = new ArrayList<CustomPlugin>();
  /**
   * Holds every key not claimed by an option, a plug-in flag or HIDDEN_PROPERTIES.
   */
  private final List<Property> customProperties = new ArrayList<Property>();


  //=================
  // Configuration
  //=================

  private List<Option<?>> options;

  // General

  private final Option<File> licenseFile = Option.file("rebel.license");
  private final Option<Integer> avgRedeployTime = Option.intWithDefault("rebel.stats.time", 146);
  private final Option<Boolean> statisticsEnabled = Option.boolWithDefault("rebel.stats", true);
  private final Option<Boolean> disableUpdate = Option.boolWithDefault("rebel.disable_update", false);
  /**
   * Negated view of disableUpdate that is not in the options list, so only disableUpdate is
   * stored. Example: the default false reads here as true, and setting this to false stores true
   * in disableUpdate and schedules a save.
   */
  private final IOption<Boolean> updateChecksEnabled = new InvertedBooleanOption(disableUpdate);
  private final Option<Boolean> usageReportingEnabled = Option.boolWithDefault("rebel.usage_reporting", true);

  // License server

  private final Option<String> licenseServerUrl = Option.stringWithDefault("rebel.license.server_url", null);
  private final Option<String> licenseServerEmail = Option.stringWithDefault("rebel.license.server_email", null);
  /**
   * Days of an offline lease taken from the license server.
   */
  private final Option<Integer> offlineLeaseDuration = Option.intWithDefault("rebel.license.offline_lease_days", 7);
  /**
   * Whether launches with the agent get the IDE's proxy settings.
   */
  private final Option<Boolean> passProxySettings = Option.boolWithDefault("rebel.ide.pass_proxy_settings", false);

  // Log

  // A forced save logFile option, written even when it equals the default
  private final Option<File> logFile = Option.fileWithDefaultForceSave("rebel.log.file", new File(
      JRebelCommon.getUserHomeDir(), "jrebel.log"));
  private final Option<String> rebelLog = Option.stringWithDefault("rebel.log", "false");
  /**
   * View over rebelLog: setting TRACE stores "trace". Unrecognised stored text reads as OFF but
   * stays unchanged in rebelLog until a level is set.
   */
  private final IOption<LogLevel> logLevel = new ComputedOption<LogLevel, String>(rebelLog) {

    @Override
    public LogLevel apply(String value) {
      return LogLevel.fromPropertyValue(value);
    }

    @Override
    public String unapply(LogLevel value) {
      return value.propertyValue;
    }
  };
  private final Option<Boolean> performanceLogging = Option.boolWithDefault("rebel.log.perf", false);
  private final Option<Boolean> consoleLogging = Option.boolWithDefault("rebel.log.stdout", true);

  //=================
  // Methods
  //=================

  public JRebelConfiguration(String profileName) {
    this.profileName = profileName;
    // Only options in this list are loaded, saved and watched for changes. Views such as
    // updateChecksEnabled and logLevel reach storage through disableUpdate and rebelLog.
    options = Arrays.asList(licenseFile, avgRedeployTime, statisticsEnabled, disableUpdate, usageReportingEnabled,
        licenseServerUrl, licenseServerEmail, offlineLeaseDuration, passProxySettings,
        logFile, rebelLog, performanceLogging, consoleLogging);

    // Value changes made by loadFromFile also reach these listeners, but the loading flag mutes
    // the save.
    for (Option option : options) {
      option.addValueChangedListener(new IValueChangedListener<Object>() {

        public void valueChanged(IOption<Object> option) {
          scheduleSave();
        }
      });
    }
  }

  /**
   * Linear search where the first match wins, returning null when the key is absent.
   * addCustomProperty can create a duplicate key, and the earlier entry then shadows the later
   * one.
   */
  public String getCustomProperty(String key) {
    for (Property p : customProperties) {
      if (p.getKey().equals(key)) {
        return p.getValue();
      }
    }
    return null;
  }

  /**
   * A custom property read as a boolean: only the text "true" is true, and a missing key gives the
   * default.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getCustomProperty(key);
    return value == null ? defaultValue : "true".equals(value);
  }

  /**
   * Reloads even if the profile is already initialized; a non-null jar also rebuilds
   * pluginEnablement from the built-in plug-in infos it holds.
   */
  public void reinit(File jrebelJarFile) {
    loadFromFile(getConfigurationFile(), jrebelJarFile);
    initialized = true;
  }

  public File getConfigurationFile() {
    return new File(getConfigurationDirectory(), profileName + ".properties");
  }

  //=================
  // Getters, Setters
  //=================

  // General

  public Option<Integer> avgRedeployTime() {
    return avgRedeployTime;
  }

  public IOption<Boolean> statisticsEnabled() {
    return statisticsEnabled;
  }

  public IOption<Boolean> updateChecksEnabled() {
    return updateChecksEnabled;
  }

  public IOption<Boolean> usageReportingEnabled() {
    return usageReportingEnabled;
  }

  public Option<File> licenseFile() {
    return licenseFile;
  }

  // License server

  public IOption<String> licenseServerUrl() {
    return licenseServerUrl;
  }

  public IOption<String> licenseServerEmail() {
    return licenseServerEmail;
  }

  public IOption<Integer> offlineLeaseDuration() {
    return offlineLeaseDuration;
  }

  public IOption<Boolean> passProxySettings() {
    return passProxySettings;
  }

  // Log

  public IOption<File> logFile() {
    return logFile;
  }

  public String getLogDir() {
    // Example: the default ~/.jrebel/jrebel.log gives ~/.jrebel, while a bare file name has no
    // parent and gives null.
    return logFile.getValueOrDefault().getParent();
  }

  public IOption<LogLevel> logLevel() {
    return logLevel;
  }

  public IOption<Boolean> performanceLogging() {
    return performanceLogging;
  }

  public IOption<Boolean> consoleLogging() {
    return consoleLogging;
  }

  // Plugins

  public List<Property> getCustomProperties() {
    // Live list; editing it directly schedules no save.
    return customProperties;
  }

  /**
   * newCustomProperty never schedules a save itself, so it is done here; later edits to the
   * property save through its listener.
   */
  public Property addCustomProperty(String key, String value) {
    Property property = newCustomProperty(key, value);
    scheduleSave();
    return property;
  }

  private Property newCustomProperty(String key, String value) {
    Property property = new Property(key, value);
    property.addValueChangedListener(new IPropertyChangedListener() {

      public void propertyChanged(Property property) {
        scheduleSave();
      }
    });
    customProperties.add(property);
    return property;
  }

  public void removeCustomProperty(Property property) {
    customProperties.remove(property);
    scheduleSave();
  }

  public List<CustomPlugin> getCustomPlugins() {
    return customPlugins;
  }

  //=================
  // Saving, Loading
  //=================

  public void scheduleSave() {
    // Muted while loading so that options reset by loadFromFile do not write back a half-loaded
    // state; the write itself is handed to JRebelClientHost.asyncSaveConfiguration.
    if (!loading) {
      JRebelClientHost.asyncSaveConfiguration(this);
    }
  }

  /**
   * Builds a fresh Properties and overwrites the whole file, so any key not written here is
   * dropped.
   */
  public void save() {
    Properties saveProps = new Properties();

    // Set the properties format version
    saveProps.setProperty(REBEL_PROPERTIES_VERSION, "2");

    for (Option<?> option : options) {
      option.saveIn(saveProps);
    }

    // Example: two plug-ins give rebel.plugins=/p/a.jar,/p/b.jar. A disabled plug-in with a known
    // id also gets rebel.<id>=false. Enabled plug-ins get no flag, and loading reads that back as
    // enabled because a CustomPlugin starts enabled.
    if (customPlugins.size() > 0) {
      StringBuilder rebelPlugins = new StringBuilder();
      for (CustomPlugin plug : customPlugins) {
        if (rebelPlugins.length() > 0) {
          rebelPlugins.append(",");
        }
        rebelPlugins.append(plug.file.getAbsolutePath());

        if (!plug.enabled && plug.info != null && plug.info.getId() != null) {
          //Ensure we write it down as false only for disabled. Otherwise clean from properties file
          saveProps.setProperty("rebel." + plug.getInfo().getId(), "false");
        }
      }
      saveProps.setProperty("rebel.plugins", rebelPlugins.toString());
    }
    // Holds only choices that differ from a built-in plug-in's default, each written as
    // rebel.<id>.
    for (Map.Entry<String, Boolean> pluginEnabled : pluginEnablement.entrySet()) {
      saveProps.setProperty("rebel." + pluginEnabled.getKey(), pluginEnabled.getValue().toString());
    }

    // Written last, so a custom property whose key matches an earlier entry replaces that entry.
    if (customProperties.size() > 0) {
      for (Property prop : customProperties) {
        saveProps.setProperty(prop.getKey(), prop.getValue());
      }
    }
    try {
      File confDir = getConfigurationDirectory();
      if (!confDir.exists()) {
        confDir.mkdirs();
      }
      FileOutputStream out = new FileOutputStream(getConfigurationFile());
      try {
        saveProps.store(out, "Saved by JRebel for Eclipse");
      } finally {
        out.close();
      }
    } catch (FileNotFoundException e) {
      JRebelClientHost.getLog().log(e);
    } catch (IOException e) {
      JRebelClientHost.getLog().log(e);
    }
  }

  private void loadFromFile(File propertiesFile, File jrebelJarFile) {
    // Cleared in finally so that scheduleSave resumes even if a step throws.
    loading = true;
    try {
      Properties props = new Properties();
      // A missing file leaves props empty: plug-ins and custom properties are cleared, and every
      // option falls back to its default.
      if (propertiesFile.exists()) {
        try {
          FileInputStream in = new FileInputStream(propertiesFile);
          try {
            props.load(in);
          } finally {
            in.close();
          }
        } catch (Exception e) {
          JRebelClientHost.getLog().log(e);
        }
      }

      customPlugins.clear();
      String rebelPlugins = props.getProperty("rebel.plugins");

      // Each comma-separated path, untrimmed, becomes a plug-in that starts enabled; the key is
      // removed so it is not kept as a custom property.
      if (rebelPlugins != null) {
        props.remove("rebel.plugins");
        String[] customPluginsStr = rebelPlugins.split(",");
        for (String customPluginStr : customPluginsStr) {
          CustomPlugin cp = new CustomPlugin(new File(customPluginStr), true);
          // A plug-in whose info can't be read is still listed and stays enabled, and no flag key
          // is consumed for it.
          if (cp.initializeFromFile()) {
            String propKey = "rebel." + cp.getInfo().getId();
            String property = props.getProperty(propKey);
            // Only "true" keeps the plug-in enabled; any other text disables it.
            if (property != null) {
              cp.enabled = "true".equals(property);
              props.remove(propKey);
            }
          }
          customPlugins.add(cp);
        }
      }

      // Each option reads its key, or its default when the key is absent; the key is then removed
      // so the leftovers exclude it.
      for (Option<?> option : options) {
        option.loadFrom(props);
        props.remove(option.getName());
      }

      // Without a jar, pluginEnablement keeps its previous content, and built-in rebel.<id> flags
      // fall through to the custom properties.
      if (jrebelJarFile != null) {
        pluginEnablement.clear();

        // Load build-in plugins
        Collection<PluginInfo> infos = PluginUtil.readAllInfos(jrebelJarFile);
        for (PluginInfo info : infos) {
          if (info.getId() != null) {
            String id = info.getId();
            String propKey = "rebel." + id;
            String property = props.getProperty(propKey);
            if (property != null) {
              pluginEnablement.put(id, "true".equals(property));
              props.remove(propKey);
            }
          }
        }
      }
      // Whatever remains becomes a custom property, except keys in HIDDEN_PROPERTIES such as the
      // version marker.
      Enumeration<Object> keys = props.keys();
      customProperties.clear();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if (!HIDDEN_PROPERTIES.contains(key)) {
          newCustomProperty(key, props.getProperty(key));
        }
      }
    } finally {
      loading = false;
    }
  }

  /**
   * A stored choice wins; without one, the plug-in's own default applies.
   */
  public boolean isPluginEnabled(PluginInfo info) {
    // Example: with no stored entry, a plug-in enabled by default reports true; after
    // setPluginEnabled(info, false) it reports false.
    Boolean enabled = pluginEnablement.get(info.getId());
    return enabled != null ? enabled : info.isEnabledByDefault();
  }

  /**
   * Only a choice that differs from the plug-in's default is stored.
   */
  public void setPluginEnabled(PluginInfo info, boolean enabled) {
    // Example: setting a default-enabled plug-in back to true removes its entry, so save writes no
    // rebel.<id> flag for it.
    if (info.isEnabledByDefault() == enabled) {
      pluginEnablement.remove(info.getId());
    } else {
      pluginEnablement.put(info.getId(), enabled);
    }
    scheduleSave();
  }

  /**
   * isPluginEnabled then returns each plug-in's own default.
   */
  public void resetPluginEnablementToDefault() {
    pluginEnablement.clear();
    scheduleSave();
  }

  public Map<String, Boolean> getPluginEnablement() {
    return pluginEnablement;
  }

}

package org.zeroturnaround.eclipse.wtp.containers.websphere;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.util.ShortFilenameUtil;
import org.zeroturnaround.util.xml.XmlUtil;
import org.zeroturnaround.util.xml.changes.ParameterChangesDto;
import org.zeroturnaround.util.xml.changes.ParameterDto;
import org.zeroturnaround.util.xml.search.DomSearcher;
import org.zeroturnaround.util.xml.search.predicate.DomNamePredicate;

/**
 * Utility class for keeping modifications to server.xml file.
 * 
 */
public class ServerXmlUtil {

  /**
   * Applies specified parameters changes to the XML file, located at specified
   * path.
   * 
   * @param changes
   *          Parameter that specifies which JVM arguments to add or remove from
   *          the XML file, in addition to "bootclasspath" usage
   * @param pathToFile
   *          File to apply changes to.
   * @param bootstrapJarPath
   *          Path to JRebel's bootstrap.jar
   * @throws CoreException
   *           Thrown when the file cannot be loaded or has no unique
   *           jvmEntries node
   */
  public static void applyChanges(ParameterChangesDto changes, String pathToFile, String bootstrapJarPath) throws CoreException {
    // Changes are applied in memory and the file is written once at the end, so a failure before
    // line 65 leaves server.xml untouched.
    File serverXmlFile = new File(pathToFile);
    Document document = XmlUtil.loadXmlFile(serverXmlFile);
    Node jvmArgsAttribute = getGenericJvmArgumentsAttribute(document);

    // processing parameter addition DTOs
    for (ParameterDto dto : changes.getParametersToAdd()) {
      addParameter(jvmArgsAttribute, dto);
    }

    // processing parameter removal DTOs
    for (ParameterDto dto : changes.getParametersToRemove()) {
      removeParameter(jvmArgsAttribute, dto);
    }

    // processing Bootclasspath options
    if (changes.isEnableBootclasspath()) {
      handleBootclasspath(jvmArgsAttribute, true, bootstrapJarPath);
    }
    else if (changes.isDisableBootclasspath()) {
      handleBootclasspath(jvmArgsAttribute, false, null);
    }

    XmlUtil.writeXmlFile(document, serverXmlFile);
  }

  /**
   * Searches for specified parameter in XML file.
   * 
   * @param pathToFile
   *          File to search in.
   * @param dto
   *          Definition object specifying parameter to look for
   * @return <code>True</code> if parameter is found in attribute, corresponding
   *         to <i>dto</i>
   * @throws CoreException
   */
  public static boolean hasParameter(String pathToFile, ParameterDto dto) throws CoreException {
    Document document = getDocument(pathToFile);
    Node jvmArgsAttribute = getGenericJvmArgumentsAttribute(document);
    String key = dto.getKey();
    debug(" -- looking for key " + key);

    // Tokens are split on single spaces, so a value containing a space cannot be matched as one
    // parameter.
    String attrValue = jvmArgsAttribute.getNodeValue();
    String[] tokens = attrValue.split(" ");

    // parsing attribute value into separate tokens
    for (String tokenWithSpaces : tokens) {
      String token = tokenWithSpaces.trim();

      if (dto.matches(token)) {
        // parameter found
        return true;
      }
    }

    // parameter not found
    return false;
  }

  /**
   * Processing "bootclasspath" attribute.
   * 
   * @param jvmArgsAttribute
   *          The argument attribute being affected
   * @param enable
   *          Whether to add the JRebel jar and bootstrap.jar entries; existing
   *          JRebel entries are removed in either case
   * @param bootstrapJarPath
   *          Path to bootstrap.jar to use. Must be specified if <i>enable</i>
   *          argument is set.
   */
  private static void handleBootclasspath(Node jvmArgsAttribute, boolean enable, String bootstrapJarPath) {
    debug(" -- handling Bootclasspath");

    // The key is matched against tokens like "-Xbootclasspath/p:<entries>"; the value part is read
    // and rewritten as a whole.
    ParameterDto bootclasspathParam = new ParameterDto("-Xbootclasspath/p", null, ":");

    String bootclasspathValue = getAttributeValue(jvmArgsAttribute, bootclasspathParam);
    debug(" -- bootclasspathValue IS : " + bootclasspathValue);

    List<String> newEntries = new ArrayList<String>();
    // With no existing bootclasspath, only the new entries (if any) are written.
    if (bootclasspathValue != null) {
      removeParameter(jvmArgsAttribute, bootclasspathParam);

      // Existing entries are split on the platform path separator and kept in order, minus any
      // JRebel jar or generated bootstrap jar. Old JRebel entries are always dropped, so enabling
      // twice never duplicates them.
      String[] entries = bootclasspathValue.split(File.pathSeparator);
      for (String entry : entries) {
        boolean jrebelEntry = entry.endsWith("jrebel.jar");
        boolean jrebelBootstrapEntry = entry.contains("_jrebel_bootstrap_");
        if (!jrebelEntry && !jrebelBootstrapEntry) {
          newEntries.add(entry);
        }
      }
    }
    if (enable) {
      JRebel jrebel = JRebel.getDefault();
      
      // Paths are shortened on Windows because the attribute is split on spaces. A space inside a
      // path would break the entry into separate tokens.
      bootstrapJarPath = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(bootstrapJarPath);
      // The bootstrap jar is placed ahead of the JRebel jar.
      newEntries.add(bootstrapJarPath);
      String jarPath = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(jrebel.getJarPath());
      newEntries.add(jarPath);
    }
    StringBuilder sb = new StringBuilder();
    for (String newEntry : newEntries) {
      if (sb.length() > 0) {
        // Entries are rejoined with the platform path separator, ";" on Windows and ":" elsewhere.
        sb.append(File.pathSeparator);
      }
      sb.append(newEntry);
    }
    String finalValue = sb.toString();
    debug(" === final value is: " + finalValue);
    // If no entries remain, the parameter is left out entirely rather than written empty.
    if (finalValue.length() > 0) {
      ParameterDto newParamDto = new ParameterDto("-Xbootclasspath/p", finalValue, ":");
      addParameter(jvmArgsAttribute, newParamDto);
    }

  }

  /**
   * Adds specified parameter.
   */
  private static void addParameter(Node jvmArgsAttribute, ParameterDto dto) {
    debug(" -- adding JVM argument: " + dto.getKey());
    // first of all we remove it, if it already exists
    removeParameter(jvmArgsAttribute, dto);
    // add the parameter to String value (in memory)
    String newValue = jvmArgsAttribute.getNodeValue() + " " + dto.toString();
    // apply new value to Node object (in memory)
    jvmArgsAttribute.setNodeValue(newValue);
  }

  /*
   * Retrieves value of the specified parameter into a String object
   */
  private static String getAttributeValue(Node jvmArgsAttribute, ParameterDto dto) {

    String[] tokens = jvmArgsAttribute.getNodeValue().split(" ");
    for (String tokenWithSpaces : tokens) {
      String token = tokenWithSpaces.trim();
      String separator = dto.getSeparator();

      if (dto.matches(token)) {
        // get substring after separator
        int separatorPosition = token.indexOf(separator);
        String val = token.substring(separatorPosition + 1);
        debug(" -- attribute value is : " + val);
        return val;
      }
    }
    // A null return means the parameter is absent.
    return null;
  }

  /*
   * Removes parameter, described by the specified definition object
   * from the Node object
   */
  private static void removeParameter(Node jvmArgsAttribute, ParameterDto dto) {
    debug(" -- removing JVM argument: " + dto.toString());
    String[] tokens = jvmArgsAttribute.getNodeValue().split(" ");

    boolean tokensChanged = false;

    List<String> newTokens = new ArrayList<String>();
    for (String tokenWithSpaces : tokens) {
      // Empty tokens from repeated spaces are kept, so inner spacing survives and only the ends
      // are trimmed.
      String token = tokenWithSpaces.trim();

      if (dto.matches(token)) {
        tokensChanged = true;
      }
      else {
        newTokens.add(token);
      }
    }

    // The node is only rewritten when something matched.
    if (tokensChanged) {
      StringBuilder b = new StringBuilder();
      for (String token : newTokens) {
        b.append(token + " ");
      }

      String newValue = b.toString().trim();
      debug(" -- writing to value: " + newValue);

      jvmArgsAttribute.setNodeValue(newValue);
    }
  }

  /*
   * Getter for a JVM arguments attribute XML object
   */
  private static Node getGenericJvmArgumentsAttribute(Node document)
      throws CoreException {

    // search for desired Node XML object in document, store the result in list
    List<Node> nodes = DomSearcher.findRecursively(document,
        new DomNamePredicate("jvmEntries"));
    // after search is complete, list must contain exactly one match
    if (nodes.size() != 1) {
      // Zero or several jvmEntries nodes are both rejected, so the wrong entry is never edited.
      throw RebelPlugin
          .createCoreException("<jvmEntries> XML node not found or not unique!");
    }
    // retrieving XML element and searching for Node of type ATTRIBUTE
    Node jvmEntriesNode = nodes.get(0);
    NamedNodeMap attrs = jvmEntriesNode.getAttributes();
    // This is null if jvmEntries has no genericJvmArguments attribute.
    return attrs.getNamedItem("genericJvmArguments");
  }

  /*
   * Getter for whole DOM for the XML file
   */
  private static Document getDocument(String pathToFile) throws CoreException {
    File serverXmlFile = new File(pathToFile);
    return XmlUtil.loadXmlFile(serverXmlFile);
  }

  // debug output is disabled: messages are discarded
  private static void debug(String msg) {
  }

}

/*
 * Wraps a Weld BeansXml and forwards every interface method to it unchanged. Because equals is not
 * overridden, two wrappers compare by identity. BeanDeploymentArchiveChangedClassFinder reports a
 * beans.xml change whenever the wrapper objects differ, even if they wrap equal content.
 */
package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.List;

import org.jboss.weld.bootstrap.spi.BeanDiscoveryMode;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.bootstrap.spi.Scanning;

/**
 * A beans.xml as the agent keeps it, so two scans' descriptors can be compared.
 */
public class JrBeansXml implements BeansXml {

  /**
   * A single shared wrapper of Weld's empty descriptor, so archives without a beans.xml can reuse
   * one instance and compare as unchanged.
   */
  public static final JrBeansXml EMPTY_BEANS_XML = new JrBeansXml(BeansXml.EMPTY_BEANS_XML);

  private final BeansXml beansXml;

  public JrBeansXml(BeansXml beansXml) {
    this.beansXml = beansXml;
  }

  public List<Metadata<String>> getEnabledAlternativeStereotypes() {
    return beansXml.getEnabledAlternativeStereotypes();
  }

  public List<Metadata<String>> getEnabledAlternativeClasses() {
    return beansXml.getEnabledAlternativeClasses();
  }

  public List<Metadata<String>> getEnabledDecorators() {
    return beansXml.getEnabledDecorators();
  }

  public List<Metadata<String>> getEnabledInterceptors() {
    return beansXml.getEnabledInterceptors();
  }

  public Scanning getScanning() {
    return beansXml.getScanning();
  }

  public URL getUrl() {
    return beansXml.getUrl();
  }

  public BeanDiscoveryMode getBeanDiscoveryMode() {
    return beansXml.getBeanDiscoveryMode();
  }

  public String getVersion() {
    return beansXml.getVersion();
  }

}

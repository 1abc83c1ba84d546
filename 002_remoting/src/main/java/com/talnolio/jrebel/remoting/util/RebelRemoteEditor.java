package com.talnolio.jrebel.remoting.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.talnolio.jrebel.remoting.io.Source;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * Writes rebel-remote.xml: the module id the remote server knows the project by, as child
 * {@code <id>} of the root. Rewriting an existing file keeps its id and drops everything else.
 */
public class RebelRemoteEditor {

  private String id;

  public RebelRemoteEditor() {
  }

  /** Starts from an existing rebel-remote.xml. */
  public RebelRemoteEditor(Source existing) throws IOException {
    try (InputStream in = existing.getInputStream()) {
      id = XmlUtil.getChildElementContent(XmlUtil.parse(in), "id");
    } catch (XMLParseException e) {
      throw new IOException("Cannot parse " + existing.getPath() + ": " + e.getMessage(), e);
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /** The file's bytes (UTF-8). */
  public byte[] generateXml() {
    XMLElement root = new XMLElement();
    root.setName("rebel-remote");
    XMLElement idElement = new XMLElement();
    idElement.setName("id");
    idElement.setContent(id == null ? "" : id);
    root.addChild(idElement);
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root + "\n").getBytes(StandardCharsets.UTF_8);
  }
}

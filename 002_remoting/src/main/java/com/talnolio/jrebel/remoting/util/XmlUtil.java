/*
 * Wraps nanoxml parsing and lookups. parse reads a stream as UTF-8 into a root element, and the
 * other methods then read that element's attributes, text content and named children. Every string
 * getter passes its value through trimToNull, so missing, empty and whitespace-only values all
 * come back as null and callers test only for null. The require variants turn that null into an
 * IllegalStateException. Child lookups compare names exactly and keep document order.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

public class XmlUtil {
  /**
   * The bytes are decoded as UTF-8 whatever the platform default is. The stream is not closed
   * here, so the caller still owns it.
   */
  public static XMLElement parse(InputStream in) throws XMLParseException, IOException {
    XMLElement element = new XMLElement();
    element.parseFromReader(new InputStreamReader(in, Charset.forName("UTF-8")));
    return element;
  }

  public static String getBody(XMLElement element) {
    return trimToNull(element.getContent());
  }
  public static String getElementBody(XMLElement parent, String name) {
    XMLElement element = getChildElement(parent, name);
    if (element != null) {
      return getBody(element);
    }
    return null;
  }
  /** Same as getElementBody: the trimmed content of the first child with that name, or null. */
  public static String getChildElementContent(XMLElement parent, String name) {
    return getElementBody(parent, name);
  }
  public static String getAttribute(XMLElement el, String name) {
    return trimToNull(el.getStringAttribute(name));
  }
  /**
   * A whitespace-only value counts as missing, so name=" " throws just as an absent attribute
   * does.
   */
  public static String requireAttribute(XMLElement el, String name) {
    String result = getAttribute(el, name);
    if (result == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return result;
  }
  /**
   * If the attribute is absent or blank, the element's trimmed content is used instead. The error
   * message names only the attribute, even though the body was also checked.
   */
  public static String requireAttributeOrBody(XMLElement el, String name) {
    String result = getAttribute(el, name);
    if (result == null) {
      result = getBody(el);
    }
    if (result == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return result;
  }
  @SuppressWarnings("unchecked")
  public static XMLElement getChildElement(XMLElement parent, String name) {
    Collection elements = parent.getChildren();
    for (Iterator i = elements.iterator(); i.hasNext();) {
      XMLElement element = (XMLElement) i.next();
      if (name.equals(element.getName())) {
        return element;
      }
    }
    return null;
  }
  @SuppressWarnings("unchecked")
  public static XMLElement[] getChildElements(XMLElement parent, String name) {
    List<XMLElement> result = new ArrayList<XMLElement>();
    Collection elements = parent.getChildren();
    for (Iterator i = elements.iterator(); i.hasNext();) {
      XMLElement element = (XMLElement) i.next();
      if (name.equals(element.getName())) {
        result.add(element);
      }
    }
    return result.toArray(new XMLElement[result.size()]);
  }
  @SuppressWarnings("unchecked")
  public static XMLElement[] getChildElements(XMLElement parent) {
    Collection elements = parent.getChildren();
    return (XMLElement[]) elements.toArray(new XMLElement[elements.size()]);
  }
  /**
   * Worked cases: "  a " gives "a", "   " gives null, and null stays null.
   */
  private static String trimToNull(String content) {
    if (content != null) {
      content = content.trim();
      if (content.length() == 0) {
        content = null;
      }
    }
    return content;
  }
}

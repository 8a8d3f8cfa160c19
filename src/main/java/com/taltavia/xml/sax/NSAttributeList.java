package com.taltavia.xml.sax;

import org.xml.sax.AttributeList;

/**
 * The attributes of an element with their namespaces: a SAX1 AttributeList
 * (xmlns attributes included) that also tells each attribute's namespace URI,
 * prefix and local part.
 */
public interface NSAttributeList extends AttributeList {
  /** Namespace URI of attribute i, or null for an unprefixed attribute. */
  public String getNamespace(int i);
  /** Prefix of attribute i, or null. */
  public String getPrefix(int i);
  /** Name of attribute i without its prefix. */
  public String getLocalPart(int i);
}

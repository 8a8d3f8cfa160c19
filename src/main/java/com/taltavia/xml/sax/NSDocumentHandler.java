/*
 * Declares the callbacks that NamespaceAdapter forwards to: the SAX1 DocumentHandler set, except
 * that element events also carry the resolved namespace URI, prefix and local part beside the
 * qualified name.
 */
package com.taltavia.xml.sax;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A SAX1 DocumentHandler whose element events carry namespace URI, prefix and
 * local part.
 */
public interface NSDocumentHandler {
  public void setDocumentLocator(Locator locator);
  public void startDocument() throws SAXException;
  public void endDocument() throws SAXException;
  /**
   * atts is an NSAttributeList, so each attribute's namespace is available as well.
   */
  public void startElement(String namespace, String prefix, String localPart, String qname, NSAttributeList atts) throws SAXException;
  public void endElement(String namespace, String prefix, String localPart, String qname) throws SAXException;
  public void characters(char[] ch, int start, int length) throws SAXException;
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException;
  public void processingInstruction(String target, String data) throws SAXException;
}

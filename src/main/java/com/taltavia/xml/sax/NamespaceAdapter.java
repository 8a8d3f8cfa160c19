/*
 * Sits between a SAX1 parser and an NSDocumentHandler: parse installs the adapter as the parser's
 * DocumentHandler, element events are rewritten with namespace data before they are passed on, and
 * the other events go through unchanged. A stack of in-scope xmlns declarations (decls, with marks
 * recording where each element's declarations begin) grows in startElement and shrinks in
 * endElement, so the two must stay paired as the parser delivers them. setDocumentHandler must be
 * called before parse, because every callback forwards to handler.
 */
package com.taltavia.xml.sax;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * Turns the SAX1 events of a parser that reports xmlns attributes into NSDocumentHandler events.
 * Names resolve as DOMUtil.getNamespaceForPrefix does on a DOM: "xml" gives the XML namespace,
 * "xmlns" gives "xmlns", and an unbound or empty namespace gives null. An element without a prefix
 * takes the default namespace; an attribute without a prefix has none. Prefixes are null when
 * absent, and a name is split at its first colon.
 */
public class NamespaceAdapter implements DocumentHandler {
  static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  Parser parser;
  NSDocumentHandler handler;
  // in-scope declarations as prefix, uri pairs; marks holds the size before each open element
  Vector decls = new Vector();
  Vector marks = new Vector();

  public NamespaceAdapter(Parser parser) {
    this.parser = parser;
  }

  public void setDocumentHandler(NSDocumentHandler handler) {
    this.handler = handler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    parser.setErrorHandler(handler);
  }

  public void parse(InputSource source) throws SAXException, IOException {
    parser.setDocumentHandler(this);
    parser.parse(source);
  }

  static String prefixOf(String qname) {
    int i = qname.indexOf(':');
    // A colon at index 0 counts as no prefix, and only the first colon splits, so "a:b:c" gives
    // prefix "a" and, in localPartOf, local part "b:c".
    return i <= 0 ? null : qname.substring(0, i);
  }

  static String localPartOf(String qname) {
    int i = qname.indexOf(':');
    return i <= 0 ? qname : qname.substring(i + 1);
  }

  /** Namespace bound to prefix ("" for the default namespace), null when unbound or empty. */
  String lookup(String prefix) {
    if (prefix.equals("xml")) return XML_NAMESPACE;
    if (prefix.equals("xmlns")) return prefix;
    // Scans the prefix slots from the newest pair backwards, so the innermost declaration wins.
    // For example, with decls ["", "urn:a", "", ""], lookup("") stops at index 2 and returns null,
    // which undeclares the outer default.
    for (int i = decls.size() - 2; i >= 0; i -= 2) {
      if (prefix.equals(decls.elementAt(i))) {
        String uri = (String)decls.elementAt(i + 1);
        return uri.length() == 0 ? null : uri;
      }
    }
    return null;
  }

  public void setDocumentLocator(Locator locator) {
    handler.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    // Both stacks are cleared so that an adapter can be reused for another parse, even after a
    // parse that stopped partway through a document.
    decls.removeAllElements();
    marks.removeAllElements();
    handler.startDocument();
  }

  public void endDocument() throws SAXException {
    handler.endDocument();
  }

  public void startElement(String qname, AttributeList atts) throws SAXException {
    // The mark is taken before this element's declarations are added, so endElement drops exactly
    // those declarations.
    marks.addElement(Integer.valueOf(decls.size()));
    int n = atts.getLength();
    for (int i = 0; i < n; i++) {
      String name = atts.getName(i);
      if (name.equals("xmlns") || name.startsWith("xmlns:")) {
        // A length of 5 means the name is exactly "xmlns", the default namespace, which is stored
        // under ""; otherwise the prefix is the text after "xmlns:".
        decls.addElement(name.length() == 5 ? "" : name.substring(6));
        decls.addElement(atts.getValue(i));
      }
    }
    // Attributes are built in a second pass, so an attribute that appears before an xmlns
    // declaration on the same element still resolves against that declaration.
    NSAttributeListImpl list = new NSAttributeListImpl(n);
    for (int i = 0; i < n; i++) {
      String name = atts.getName(i);
      String prefix = prefixOf(name);
      list.names[i] = name;
      list.types[i] = atts.getType(i);
      list.values[i] = atts.getValue(i);
      list.prefixes[i] = prefix;
      list.localParts[i] = localPartOf(name);
      // An unprefixed attribute gets no namespace rather than the default one; an "xmlns:p"
      // attribute has prefix "xmlns" and so gets "xmlns" from lookup.
      list.namespaces[i] = prefix == null ? null : lookup(prefix);
    }
    String prefix = prefixOf(qname);
    handler.startElement(lookup(prefix == null ? "" : prefix), prefix, localPartOf(qname), qname, list);
  }

  public void endElement(String qname) throws SAXException {
    String prefix = prefixOf(qname);
    // The namespace is resolved before the declarations are trimmed, so the element's own xmlns
    // attributes apply to its end tag as they did to its start tag.
    String ns = lookup(prefix == null ? "" : prefix);
    decls.setSize(((Integer)marks.lastElement()).intValue());
    marks.removeElementAt(marks.size() - 1);
    handler.endElement(ns, prefix, localPartOf(qname), qname);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    handler.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    handler.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    handler.processingInstruction(target, data);
  }

  /** An NSAttributeList held in arrays; the public constructor copies another list. */
  public static class NSAttributeListImpl implements NSAttributeList {
    String[] names, types, values, namespaces, prefixes, localParts;

    NSAttributeListImpl(int n) {
      names = new String[n];
      types = new String[n];
      values = new String[n];
      namespaces = new String[n];
      prefixes = new String[n];
      localParts = new String[n];
    }

    public NSAttributeListImpl(NSAttributeList atts) {
      this(atts.getLength());
      for (int i = 0; i < names.length; i++) {
        names[i] = atts.getName(i);
        types[i] = atts.getType(i);
        values[i] = atts.getValue(i);
        namespaces[i] = atts.getNamespace(i);
        prefixes[i] = atts.getPrefix(i);
        localParts[i] = atts.getLocalPart(i);
      }
    }

    /**
     * Matches on the qualified name, so "p:a" is found only as "p:a" and never by its local part.
     */
    int indexOf(String name) {
      for (int i = 0; i < names.length; i++)
        if (names[i].equals(name)) return i;
      return -1;
    }

    static String at(String[] a, int i) {
      // An out-of-range index, including -1 from indexOf, gives null rather than an exception.
      return (i < 0 || i >= a.length) ? null : a[i];
    }

    public int getLength() { return names.length; }
    public String getName(int i) { return at(names, i); }
    public String getType(int i) { return at(types, i); }
    public String getValue(int i) { return at(values, i); }
    public String getType(String name) { return at(types, indexOf(name)); }
    public String getValue(String name) { return at(values, indexOf(name)); }
    public String getNamespace(int i) { return at(namespaces, i); }
    public String getPrefix(int i) { return at(prefixes, i); }
    public String getLocalPart(int i) { return at(localParts, i); }
  }
}

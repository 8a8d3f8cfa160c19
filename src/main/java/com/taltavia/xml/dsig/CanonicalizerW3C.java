package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.W3CCanonicalizer;
import com.taltavia.xml.sax.NSAttributeList;
import com.taltavia.xml.sax.NSDocumentHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * WD-xml-c14n-19991115 in UTF-8. From a DOM node it gives the bytes of transform.W3CCanonicalizer
 * (CanonicalizerVisitor); from SAX events the same bytes for the DOM they stand for, so a signer
 * and a verifier may use either form.
 */
public class CanonicalizerW3C extends Canonicalizer {

  public static final String URI = W3CCanonicalizer.URI;

  public CanonicalizerW3C()
  {
  }

  public String getURI()
  {
    return URI;
  }

  public void canonicalize(Infoset infoset, OutputStream out) throws IOException
  {
    if (infoset.node != null) {
      TransformObject to = new TransformObject(infoset.node);
      try {
        new W3CCanonicalizer().transform(to);
      } catch (TransformException e) {
        throw new IOException(e.getMessage());
      }
      out.write(to.getOctets());
      return;
    }
    Writer writer = new OutputStreamWriter(out, "UTF8");
    infoset.producer.setDocumentHandler(new SAXCanonicalizer(writer));
    try {
      infoset.producer.start();
    } catch (SAXException e) {
      throw new IOException(e.getMessage());
    }
    writer.flush();
  }

  /** The part before the first colon, or "" (as CanonicalizerVisitor.getPrefix). */
  static String prefixOf(String qname)
  {
    int i = qname.indexOf(':');
    return i <= 0 ? "" : qname.substring(0, i);
  }

  /** The part after the last colon (as CanonicalizerVisitor.getBaseName). */
  static String baseName(String qname)
  {
    int i = qname.lastIndexOf(':');
    return i <= 0 ? qname : qname.substring(i + 1);
  }

  static boolean bound(String uri)
  {
    return uri != null && uri.length() != 0;
  }

  /**
   * Writes the events as CanonicalizerVisitor writes the DOM they stand for: the element's
   * namespace as n1 with its declaration, xmlns attributes dropped, attributes sorted by expanded
   * name (an unprefixed one takes the default namespace in scope), prefixed ones as n2, n3...
   * with a declaration after each. The default namespace in scope comes from xmlns attributes and
   * from unprefixed elements, so a recorded fragment such as SignedInfo knows it. The root's end
   * tag gets a newline only when the events hold a whole document.
   */
  static class SAXCanonicalizer implements NSDocumentHandler {

    Writer writer;
    boolean inDocument;
    Vector defaults = new Vector();

    SAXCanonicalizer(Writer writer)
    {
      this.writer = writer;
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    public void startDocument() throws SAXException
    {
      inDocument = true;
    }

    public void endDocument() throws SAXException
    {
    }

    public void startElement(String namespace, String prefix, String localPart,
                             String qname, NSAttributeList atts) throws SAXException
    {
      String defaultNS = atts.getValue("xmlns");
      if (defaultNS == null)
        defaultNS = prefixOf(qname).length() == 0 ? namespace :
                    defaults.isEmpty() ? null : (String)defaults.lastElement();
      defaults.addElement(defaultNS);
      try {
        int nsIndex = 0;
        if (bound(namespace)) {
          writer.write("<n1:" + baseName(qname) + " xmlns:n1=\"");
          XSignature.writeEscapedAttribute(writer, namespace);
          writer.write("\"");
          nsIndex++;
        } else
          writer.write("<" + baseName(qname));

        TreeMap sorted = new TreeMap();
        for (int i = 0; i < atts.getLength(); i++) {
          String name = atts.getName(i);
          String p = prefixOf(name);
          if (name.equals("xmlns") || p.equals("xmlns"))
            continue;
          String uri = p.length() == 0 ? defaultNS : atts.getNamespace(i);
          sorted.put(bound(uri) ? uri + '\0' + name.substring(name.indexOf(':') + 1) :
                     "\0" + name, Integer.valueOf(i));
        }
        for (Iterator it = sorted.values().iterator(); it.hasNext(); ) {
          int i = ((Integer)it.next()).intValue();
          String name = atts.getName(i);
          String uri = name.indexOf(':') <= 0 ? null : atts.getNamespace(i);
          writer.write(" ");
          if (bound(uri))
            writer.write("n" + (++nsIndex) + ":");
          writer.write(name.indexOf(':') <= 0 ? name : baseName(name));
          writer.write("=\"");
          XSignature.writeEscapedAttribute(writer, atts.getValue(i));
          writer.write("\"");
          if (bound(uri)) {
            writer.write(" xmlns:n" + nsIndex + "=\"");
            XSignature.writeEscapedAttribute(writer, uri);
            writer.write("\"");
          }
        }
        writer.write(">");
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }

    public void endElement(String namespace, String prefix, String localPart, String qname)
        throws SAXException
    {
      defaults.removeElementAt(defaults.size() - 1);
      try {
        writer.write((bound(namespace) ? "</n1:" : "</") + baseName(qname) + ">");
        if (inDocument && defaults.isEmpty())
          writer.write("\n");
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
      try {
        XSignature.writeEscapedCharData(writer, new String(ch, start, length));
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
      characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
      try {
        writer.write("<?" + target);
        if (data != null && data.length() > 0)
          writer.write(" " + data);
        writer.write("?>");
        if (inDocument && defaults.isEmpty())
          writer.write("\n");
      } catch (IOException e) {
        throw new SAXException(e);
      }
    }
  }
}

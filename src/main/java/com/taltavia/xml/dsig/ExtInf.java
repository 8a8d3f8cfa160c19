package com.taltavia.xml.dsig;

import com.taltavia.tools.Cfg;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The ext-info of a detached signature:
 * &lt;ext-info action url need-sign auxilary-doc-id&gt;&lt;attaches&gt;&lt;file file-link
 * original-name manifest-uri/&gt;&lt;/attaches&gt;&lt;signers&gt;&lt;x509-data issuer-name
 * subject-name/&gt;&lt;/signers&gt;&lt;/ext-info&gt;.
 * Each attached file is keyed by its manifest-uri, or by its file-link while it has none; the
 * file, original-name and URI tables map that key to file-link, original-name and manifest-uri.
 */
public class ExtInf implements Cloneable {

  private Vector attributes = new Vector();  // String[]{name, value} of <ext-info>, in order
  private Vector signers = new Vector();     // String[]{issuer-name, subject-name}
  private Properties fileTable = new Properties();
  private Properties originalNameTable = new Properties();
  private Properties uriTable = new Properties();

  public ExtInf()
  {
  }

  public ExtInf(String extInfo) throws SAXException
  {
    this(extInfo, false);
  }

  /**
   * Reads the ext-info XML; null or blank text gives an empty ext-info. validating asks for a
   * validating parse (DTDs resolve against dtd_dir, as for requests).
   */
  public ExtInf(String extInfo, boolean validating) throws SAXException
  {
    if (extInfo == null || extInfo.trim().length() == 0)
      return;
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(validating);
      InputSource src = new InputSource(new StringReader(extInfo));
      src.setSystemId("file:." + File.separator
                      + Cfg.getProperty("dtd_dir", "dtd") + File.separator);
      root = factory.newDocumentBuilder().parse(src).getDocumentElement();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e.getMessage());
    } catch (IOException e) {
      throw new SAXException(e.getMessage());
    }
    NamedNodeMap attrs = root.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      attributes.addElement(new String[] {attr.getNodeName(), attr.getNodeValue()});
    }
    NodeList files = root.getElementsByTagName("file");
    for (int i = 0; i < files.getLength(); i++) {
      Element file = (Element)files.item(i);
      addFile(file.getAttribute("file-link"), file.getAttribute("original-name"),
              file.getAttribute("manifest-uri"));
    }
    NodeList x509 = root.getElementsByTagName("x509-data");
    for (int i = 0; i < x509.getLength(); i++) {
      Element signer = (Element)x509.item(i);
      signers.addElement(new String[] {signer.getAttribute("issuer-name"),
                                       signer.getAttribute("subject-name")});
    }
  }

  private void addFile(String fileLink, String originalName, String manifestURI)
  {
    String key = manifestURI.length() != 0 ? manifestURI : fileLink;
    fileTable.setProperty(key, fileLink);
    originalNameTable.setProperty(key, originalName);
    uriTable.setProperty(key, manifestURI);
  }

  /**
   * Adds the file a Manifest's external Reference points at, by its URI; its file-link and
   * original name are unknown here.
   */
  public void addReference(Element reference)
  {
    addFile("", "", reference.getAttribute("URI"));
  }

  public Properties getFileTable()
  {
    return fileTable;
  }

  public void setFileTable(Properties fileTable)
  {
    this.fileTable = fileTable;
  }

  public Properties getOriginalNameTable()
  {
    return originalNameTable;
  }

  public void setOriginalNameTable(Properties originalNameTable)
  {
    this.originalNameTable = originalNameTable;
  }

  public Properties getURITable()
  {
    return uriTable;
  }

  public void setURITable(Properties uriTable)
  {
    this.uriTable = uriTable;
  }

  /**
   * The ext-info XML; the attaches are written from the file table (in key order) and the other
   * two tables.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer("<ext-info");
    for (int i = 0; i < attributes.size(); i++) {
      String[] attr = (String[])attributes.elementAt(i);
      buf.append(' ').append(attr[0]).append("=\"")
         .append(XSignature.escapeAttribute(attr[1])).append('"');
    }
    buf.append('>');
    if (!fileTable.isEmpty()) {
      buf.append("<attaches>");
      for (Iterator it = new TreeSet(fileTable.stringPropertyNames()).iterator(); it.hasNext(); ) {
        String key = (String)it.next();
        buf.append("<file file-link=\"")
           .append(XSignature.escapeAttribute(fileTable.getProperty(key)))
           .append("\" original-name=\"")
           .append(XSignature.escapeAttribute(originalNameTable.getProperty(key, "")))
           .append("\" manifest-uri=\"")
           .append(XSignature.escapeAttribute(uriTable.getProperty(key, "")))
           .append("\"/>");
      }
      buf.append("</attaches>");
    }
    if (!signers.isEmpty()) {
      buf.append("<signers>");
      for (int i = 0; i < signers.size(); i++) {
        String[] signer = (String[])signers.elementAt(i);
        buf.append("<x509-data issuer-name=\"").append(XSignature.escapeAttribute(signer[0]))
           .append("\" subject-name=\"").append(XSignature.escapeAttribute(signer[1]))
           .append("\"/>");
      }
      buf.append("</signers>");
    }
    return buf.append("</ext-info>").toString();
  }

  public Object clone()
  {
    try {
      ExtInf copy = (ExtInf)super.clone();
      copy.attributes = (Vector)attributes.clone();
      copy.signers = (Vector)signers.clone();
      copy.fileTable = (Properties)fileTable.clone();
      copy.originalNameTable = (Properties)originalNameTable.clone();
      copy.uriTable = (Properties)uriTable.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.toString());
    }
  }
}

/*
 * Builds and writes an XML signature over a list of object references. Callers configure the
 * instance through setters for the node factory, the canonicalizer, the signature method, the
 * optional key-info generator and the references, then call sign. sign assembles a SignedInfo DOM
 * tree, canonicalizes it to bytes, signs those bytes, and writes the Signature element as text to
 * a Writer. The static escape helpers encode text for attribute values or character data, either
 * straight to a Writer or as a new String.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.ToXMLVisitor;
import com.taltavia.dom.util.TreeTraversal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSignature {

  private static
  Category  syslog = Category.getInstance(
      XSignature.class.getName());

  final static boolean pkcs7 = false;


  public static final String XMLDSIG_NAMESPACE   =
      "http://www.w3.org/2000/01/xmldsig/";

  public static final String XMLDSIG_BASE64      =
      "http://www.w3.org/2000/01/xmldsig/base64";

  public static final String XMLDSIG_CFT     =
      "http://www.ftc.ru/xmldsig/";

  /**
   * Returns true only for an exact match with XMLDSIG_NAMESPACE; null returns false, and the
   * related base64 URI also returns false.
   */
  public static final boolean isXmldsig (String  nsuri)
  {
    if (nsuri == null)  return false;
    return nsuri.equals(XMLDSIG_NAMESPACE);
  }

  /**
   * Escapes tab, LF and CR as character references so that attribute value normalization in a
   * parser keeps them as written. '>' passes through unchanged. Example: a"b becomes a&quot;b.
   */
  static  void writeEscapedAttribute(Writer writer, String string) throws
      java.io.IOException
  {
    // The output is correct only inside a double-quoted attribute, because the apostrophe is not
    // escaped.
    for (int i = 0; i < string.length(); i++) {
      char ch = string.charAt(i);
      if ('<' == ch)
        writer.write("&lt;");
      else
        if ('&' == ch)
          writer.write("&amp;");
        else
          if ('\t' == ch)
            writer.write("&#x9;");
          else
            if ('\n' == ch)
              writer.write("&#xA;");
            else
              if ('\r' == ch)
                writer.write("&#xD;");
              else
                if ('"' == ch)
                  writer.write("&quot;");
                else
                  writer.write(ch);
    }
  }

  /**
   * CR is written as &#xD; so that line-end normalization in a parser does not turn it into LF.
   * Tab and LF pass through unchanged.
   */
  static  void writeEscapedCharData(Writer writer, String string) throws
      java.io.IOException
  {
    // '>' is escaped so that the sequence "]]>", which XML forbids in character data, cannot
    // appear in the output.
    for (int i = 0; i < string.length(); i++) {
      char ch = string.charAt(i);
      if ('<' == ch)
        writer.write("&lt;");
      else
        if ('&' == ch)
          writer.write("&amp;");
        else
          if ('>' == ch)
            writer.write("&gt;");
          else
            if ('\r' == ch)
              writer.write("&#xD;");
            else
              writer.write(ch);
    }
  }

  /**
   * Escapes the same characters as writeEscapedAttribute. When nothing needs escaping, the input
   * object itself is returned. Example: "a<b" becomes "a&lt;b".
   */
  static String escapeAttribute(String string)
  {
    // The buffer is created only once the first character that needs escaping is found, so input
    // with nothing to escape allocates nothing.
    StringBuffer out = null;
    for (int i = 0; i < string.length(); i++) {
      int ch = string.charAt(i);
      if ("<&\t\n\r\"".indexOf(ch) >= 0) {
        // On the first match the unchanged prefix is copied in. For example, in "ab<c" the match
        // is at i=2, so "ab" is copied and then "&lt;" is appended.
        if (out == null) {
          out = new StringBuffer(string.length() * 2);
          out.append(string.substring(0, i));
        }
        if (0x3c == ch)
          out.append("&lt;");
        else
          if (0x26 == ch)
            out.append("&amp;");
          else
            if (0x9 == ch)
              out.append("&#x9;");
            else
              if (0xa == ch)
                out.append("&#xA;");
              else
                if (0xd == ch)
                  out.append("&#xD;");
                else
                  if (0x22 == ch)
                    out.append("&quot;");
      }
      else
        if (out != null)
          out.append((char)ch);
    }
    return out == null ? string : new String(out);
  }

  /**
   * Escapes '<', '&', '>' and CR in the same way as writeEscapedCharData and returns the input
   * object itself when nothing matches. For example, "x>y" becomes "x&gt;y".
   */
  static String escapeCharData(String string)
  {
    StringBuffer out = null;
    for (int i = 0; i < string.length(); i++) {
      int ch = string.charAt(i);
      if ("<&>\r".indexOf(ch) >= 0) {
        if (out == null) {
          out = new StringBuffer(string.length() * 2);
          out.append(string.substring(0, i));
        }
        if (0x3c == ch)
          out.append("&lt;");
        else
          if (0x26 == ch)
            out.append("&amp;");
          else
            if (0x3e == ch)
              out.append("&gt;");
            else
              if (0xd == ch)
                out.append("&#xD;");
      }
      else
        if (out != null)
          out.append((char)ch);
    }
    return out == null ? string : new String(out);
  }


 /**
  * Every reference made by createObjectReference gets this digest method when it is created, so
  * changing it later does not affect references that already exist.
  */
 protected DigestMethod defaultDigester;
 protected Canonicalizer c11r;
 protected SignatureMethod signatureMethod;
 protected KeyInfoGenerator keyGen;
 /**
  * Owner document for every node that sign builds. It must be set before sign is called, because
  * sign dereferences it at once.
  */
 protected Document factory;

 /**
  * References in the order they are added. sign emits Reference elements and embedded objects in
  * this order.
  */
 protected Vector objects;

 public XSignature()
 {
 }

 public void setDefaultDigestMethod(DigestMethod digester)
 {
   defaultDigester = digester;
 }
 public ObjectReference createObjectReference(byte[] data, String uri)
 {
   ObjectReference or = new ObjectReference.General(data, uri);
   or.setDigestMethod(defaultDigester);
   return or;
 }
 public ObjectReference createObjectReference(boolean embeded, Node node, String name)
 {
   ObjectReference or;
   if (embeded) {
     // The name is URL-decoded before the embedded reference is built. The external branch passes
     // it unchanged.
     or = new ObjectReference.EmbededDOMXML(node, URLDecoder.decode(name));
     or.setDigestMethod(defaultDigester);
     return or;
   } else {
     // When embeded is false, node must be a Document, otherwise the cast throws
     // ClassCastException.
     or = new ObjectReference.ExternalDOMXML((Document)node, name);
     or.setDigestMethod(defaultDigester);
     return or;
   }
 }

 public void addObjectReference(ObjectReference obj)
 {
   if (obj == null) throw new NullPointerException();
   // The vector is created on the first add. removeAllObjectReferences empties it but keeps it.
   if (objects == null) objects = new Vector();
   objects.addElement(obj);
 }
 public void removeAllObjectReferences()
 {
   if (objects != null) objects.removeAllElements();
 }

 public void setCanonicalizer(Canonicalizer c11r)
 {
   this.c11r = c11r;
 }
 public void setSignatureMethod(SignatureMethod sigMethod)
 {
   signatureMethod = sigMethod;
 }
 public void setKeyInfoGenerator(KeyInfoGenerator keyGen)
 {
   this.keyGen = keyGen;
 }
 public void removeKeyInfoGenerator()
 {
   keyGen = null;
 }
 public void setNodeFactory(Document doc)
 {
   factory = doc;
 }

 protected Element createSignedInfo()
 {
   // The Signature parent is built only to hold the namespace declaration around SignedInfo. sign
   // writes its own opening tag with the same namespace instead of serializing this element.
   Element signature = factory.createElement("Signature");
   signature.setAttribute("xmlns", XMLDSIG_NAMESPACE);

   Element signedInfo = factory.createElement("SignedInfo");

   signature.appendChild(signedInfo);
   return signedInfo;
 }
 /**
  * Synchronized so that two calls on the same instance cannot interleave the building, signing and
  * writing steps.
  */
 public synchronized void sign(PrivateKey pkey, Writer writer)
   throws IOException, InvalidKeyException, SignatureException,
   TransformException
 {
   Element signedInfo = createSignedInfo();

   // These whitespace text nodes are part of the canonicalized bytes that get signed. Changing
   // them changes the signature value and the layout of the written SignedInfo.
   signedInfo.appendChild(factory.createTextNode("\n    "));

   Element c14nMethod = factory.createElement("CanonicalizationMethod");
   if (null == this.c11r)
       throw new RuntimeException
           ("You must specify a CanonicalizationMethod in this implementation.");
   c14nMethod.setAttribute("Algorithm", this.c11r.getURI());
   signedInfo.appendChild(c14nMethod);

   signedInfo.appendChild(factory.createTextNode("\n    "));

   Element signatureMethodElement = factory.createElement("SignatureMethod");
   if (null == this.signatureMethod)
       throw new RuntimeException("You must specify a SignatureMethod.");
   signatureMethodElement.setAttribute("Algorithm", this.signatureMethod.getURI());
   signedInfo.appendChild(signatureMethodElement);

   signedInfo.appendChild(factory.createTextNode("\n    "));

   // Checked before any Reference is built, so an empty signature is rejected.
   if (this.objects == null || this.objects.size() == 0)
       throw new RuntimeException("No Reference instances");

   for (int i = 0; i < this.objects.size(); i++) {
    ObjectReference ref = (ObjectReference) objects.elementAt(i);
    Element refElement = ref.createObjectReferenceElement(factory);
    signedInfo.appendChild(refElement);
    // The last reference is followed by a shorter indent so that the closing SignedInfo tag lines
    // up with its opening tag.
    signedInfo.appendChild( (i == objects.size() - 1) ?
                           factory.createTextNode("\n  ") :
                           factory.createTextNode("\n    "));
   }

   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   // The signature covers the canonical form of SignedInfo only. Reference digests take part only
   // through the Reference elements that the references add to it.
   c11r.canonicalize(new Infoset(signedInfo), baos);
   baos.close();

   if (syslog.isDebugEnabled()) {
     syslog.debug("sign:Canonical data = [" + new String(baos.toByteArray()) +
                  "]");
   }

   signatureMethod.initSign(pkey);
   signatureMethod.update(baos.toByteArray());
   byte[] signatureValue = signatureMethod.sign();

   writer.write("<Signature xmlns=\"");
   writer.write(XMLDSIG_NAMESPACE);
   writer.write("\">\n  ");
   // SignedInfo is serialized from the same DOM tree that was canonicalized. IOException is
   // rethrown, while any other exception is printed and writing goes on.
   try {
     new TreeTraversal(new ToXMLVisitor(writer)).
         traverse(signedInfo);
   } catch (java.io.IOException ioe) {
     throw ioe;
   } catch (Exception ex) {
     ex.printStackTrace();
   }
   writer.write("\n");

   writer.write("  <SignatureValue>\n    ");
   // The raw signature bytes are written as Base64 text.
   Base64.encode(signatureValue, 0, signatureValue.length, writer);
   writer.write("\n  </SignatureValue>\n");

   // KeyInfo is written only when a generator is set. removeKeyInfoGenerator leaves it out.
   if (this.keyGen != null) {
     keyGen.write(writer);
   }

   // Only non-external references write their content inside Signature. External ones appear only
   // as Reference elements.
   for (int i = 0; i < this.objects.size(); i++) {
    ObjectReference ref = (ObjectReference) objects.elementAt(i);
    if (!ref.isExternal()) ref.writeObject(writer);
   }

   writer.write("</Signature>\n");


 }
}

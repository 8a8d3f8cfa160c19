/*
 * Verifies an XML Signature while a SAX parse streams the document, so the whole document never
 * has to be held in memory. Events are ignored until an xmldsig Signature element starts. Inside
 * the SignedInfo element, every event is recorded so the SignedInfo can later be replayed through
 * a canonicalizer. Each Reference becomes an ObjectValidity that is digest-checked as soon as its
 * end tag arrives. The end of X509Certificate triggers the SignedInfo check, so SignedInfo and
 * SignatureValue must already have been seen. Any structural error stores an exception in error
 * and clears inProcess, which stops further handling.
 */
package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.W3CCanonicalizer;
import com.taltavia.xml.sax.NSAttributeList;
import com.taltavia.xml.sax.NSDocumentHandler;
import com.taltavia.xml.sax.SAXEventRecorder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class VerifySAX implements Verify, NSDocumentHandler {

  private static final boolean DEBUG       = false;

  /**
   * Holds one ObjectValidity per completed Reference, in document order; the index-based getters
   * read from it.
   */
  Vector objects;
  boolean allValid;
  boolean signedInfoIsValid;
  Exception error;

  // variables for progressing
  boolean inProcess;
  /**
   * True while inside SignedInfo; every handled event is then copied into recorder.
   */
  boolean record;
  boolean inTransforms;
  SAXEventRecorder recorder;
  String c14nURI;     // CanonicalizationMethod URI for SignedInfo
  String signatureMethodURI;     // SignatureMethod URI for SignedInfo
  /**
   * True between the start and end tags of DigestValue, SignatureValue, KeyValue or
   * X509Certificate; their text collects in charBuf.
   */
  boolean recordChars;
  StringBuffer charBuf = new StringBuffer ();
  /**
   * The Reference that is currently open, or null between References; a non-null value marks that
   * a Reference is open.
   */
  ObjectValidity obj;
  /**
   * Scratch buffer of 2048 bytes, allocated at the first Reference end and reused for every later
   * verify call.
   */
  byte [] readBuf;
  byte [] signatureValue;   // binary data
  byte [] key;              // key value ( binary data )

  public VerifySAX () {
    recorder = new SAXEventRecorder ();
    objects = new Vector ();
    allValid = false;
    signedInfoIsValid = false;
  }

  // Methods which specified by Verify interface
  public boolean isValid () {
    return allValid;
  }

  public boolean getSignedInfoValidity () {
    return signedInfoIsValid;
  }

  public int getNumberOfObjects () {
    return objects == null ? 0 : objects.size ();
  }

  public boolean getObjectValidity (int objIndex) {
    // An index outside 0..getNumberOfObjects()-1 makes Vector.elementAt throw
    // ArrayIndexOutOfBoundsException; the same holds for the getters below.
    return ((ObjectValidity) objects.elementAt (objIndex)).valid;
  }

  public String getObjectMessage (int objIndex) {
    return ((ObjectValidity) objects.elementAt (objIndex)).error;
  }

  public int getObjectLocationType (int objIndex) {
    return ((ObjectValidity) objects.elementAt (objIndex)).locationType;
  }

  public String getObjectLocation (int objIndex) {
    return ((ObjectValidity) objects.elementAt (objIndex)).location;
  }

  public String getObjectType (int objIndex) {
    return ((ObjectValidity) objects.elementAt (objIndex)).type;
  }

  // Methods of NSDocumentHandler
  public void setDocumentLocator (Locator locator) {
  }

  /**
   * Resets all parse state so one instance can handle several documents in turn; readBuf is kept
   * for reuse.
   */
  public void startDocument () throws SAXException {
    objects.removeAllElements ();
    allValid = false;
    signedInfoIsValid = false;
    inProcess = false;
    inTransforms = false;
    record = false;
    recorder.reset ();
    recordChars = false;
    charBuf.setLength (0);
    c14nURI = null;
    signatureMethodURI = null;
    key = null;
    signatureValue = null;
    obj = null;
    error = null;
  }

  /**
   * ANDs the validity of every Reference; with no References the loop leaves result true, so
   * allValid then equals signedInfoIsValid.
   */
  public void endDocument () throws SAXException {
    boolean result = true;
    for (int i = 0; i < objects.size (); ++i)
      result &= ((ObjectValidity) objects.elementAt (i)).valid;

    allValid = result && signedInfoIsValid;
  }

  public void startElement (String namespace, String prefix, String localPart,
                            String qname, NSAttributeList atts) throws SAXException {
    if (inProcess) {
      // The start tag is recorded before the checks below, so the recording already holds an
      // element that then causes an error.
      if (record)
        recorder.addStartElement (namespace, prefix, localPart, qname, atts);
      // Markup inside a text-bearing element such as DigestValue is rejected.
      if (recordChars) {
        error = new SignatureVerifyException ("An <" + qname +
                                              "> element in character data.");
        inProcess = false;
        return;
      }

      if (XSignature.isXmldsig (namespace)) {
        if (localPart.equals ("SignedInfo")) {
          // Now starts recording the SignedInfo events...
          record = true;
          // record was still false when the check at the top ran, so the SignedInfo start tag
          // itself is added here.
          recorder.addStartElement (namespace, prefix, localPart, qname, atts);
        } else if (localPart.equals ("CanonicalizationMethod")) {
          if (record) {
            // The Algorithm attribute is taken only inside SignedInfo; outside it the element is
            // ignored.
            c14nURI = atts.getValue ("Algorithm");
          }
        } else if (localPart.equals ("SignatureMethod")) {
          if (record) {
            signatureMethodURI = atts.getValue ("Algorithm");
          }
        } else if (localPart.equals ("Reference")) {
          if (record) {
            // A second Reference start while one is still open is treated as a structural error.
            if (obj != null) {
              error = new SignatureVerifyException ("An error about Reference structure.");
              inProcess = false;
              return;
            }
            String uri = atts.getValue ("URI");
            String idref = atts.getValue ("IDREF");
            String type = atts.getValue ("Type");
            if (uri == null && idref == null) {
              inProcess = false;
              error = new SignatureVerifyException ("There is no URI nor IDREF in a Reference element.");
              return;
            }
            // location type: 0 for URI, 1 for IDREF
            obj = uri != null ? new ObjectValidity (0, uri, type) :
                  new ObjectValidity (1, idref, type);
          }
        } else if (localPart.equals ("Transforms")) {
          // obj is only set inside SignedInfo, so a Transforms element anywhere else fails here.
          if (obj == null) {
            error = new SignatureVerifyException ("Transforms outside Reference.");
            inProcess = false;
            return;
          }
          inTransforms = true;
        } else if (localPart.equals ("Transform")) {
          if (!inTransforms) {
            error = new SignatureVerifyException ("Transform outside Transforms.");
            inProcess = false;
            return;
          }
          String alg = atts.getValue ("Algorithm");
          if (alg == null) {
            error = new SignatureVerifyException ("No Algorithm attribute in a Transform element.");
            inProcess = false;
            return;
          }
          // This canonicalization URI is the only Transform accepted; any other algorithm stops
          // processing.
          if (alg.equals ("http://www.w3.org/TR/1999/WD-xml-c14n-19991115"))
            obj.addTransform (new W3CCanonicalizer ());
          else {
            error = new SignatureVerifyException ("Unsupported Transform allgorithm: " + alg);
            inProcess = false;
          }
        } else if (localPart.equals ("DigestMethod")) {
          if (obj == null) {
            error = new SignatureVerifyException ("DigestMethod outside Reference.");
            inProcess = false;
            return;
          }
          String alg = atts.getValue ("Algorithm");
          if (alg == null) {
            error = new SignatureVerifyException ("No Algorithm attribute in a DigestMethod element.");
            inProcess = false;
            return;
          }
          obj.digestMethod = alg;
        } else if (localPart.equals ("DigestValue")) {
          if (obj == null) {
            error = new SignatureVerifyException ("DigestValue outside Reference.");
            inProcess = false;
            return;
          }
          String enc = atts.getValue ("Encoding");
          if (enc == null) {
            error = new SignatureVerifyException ("No Encoding attribute in a DigestMethod element.");
            inProcess = false;
            return;
          }
          // Only this base64 encoding URI is accepted, since the end handler always Base64-decodes
          // the text.
          if (!enc.equals ("http://www.w3.org/2000/01/xmldsig/base64")) {
            error = new SignatureVerifyException ("This Encoding '" + enc +
                                                  "' is not supported.");
            inProcess = false;
            return;
          }
          recordChars = true;
        } else if (localPart.equals ("SignatureValue")) {
          // SignatureValue, KeyValue and X509Certificate turn on text buffering without any
          // attribute checks.
          recordChars = true;
        } else if (localPart.equals ("KeyValue")) {
          recordChars = true;
        } else if (localPart.equals ("X509Certificate")) {
          recordChars = true;
        }
      }
    } else if (XSignature.isXmldsig (namespace) && localPart.equals ("Signature"))
      inProcess = true;
  }

  public void endElement (String namespace, String prefix, String localPart,
                          String qname) throws SAXException {
    if (inProcess) {
      if (record) {
        // The end tag is recorded before record is cleared below, so the recording ends with the
        // SignedInfo end tag.
        recorder.addEndElement (namespace, prefix, localPart, qname);
      }
      if (XSignature.isXmldsig (namespace)) {
        if (localPart.equals ("Signature")) {
          inProcess = false;
        } else if (localPart.equals ("SignedInfo")) {
          if (record) {
            record = false;
          }
        } else if (localPart.equals ("Reference")) {
          if (obj == null) {
            inProcess = false;
            error = new SignatureVerifyException ("Invalid end tag: </Reference>");
            return;
          }
          // Each finished Reference is stored and verified at once, while the document is still
          // streaming.
          objects.addElement (obj);
          if (readBuf == null)
            readBuf = new byte [2048];
          obj.verify (readBuf, null);
          // Clearing obj lets the next Reference start without the nesting error.
          obj = null;
        } else if (localPart.equals ("Transforms")) {
          inTransforms = false;
        } else if (localPart.equals ("DigestValue")) {
          if (!recordChars) {
            error = new SignatureVerifyException ("Internal Error??");
            inProcess = false;
            return;
          }
          if (obj == null) {
            inProcess = false;
            error = new SignatureVerifyException ("DigestValue outside Reference.");
            return;
          }
          recordChars = false;
          // charBuf holds all text since the DigestValue start, even when the parser split it over
          // several characters calls. It is emptied after decoding so the next element starts
          // clean.
          obj.digest = Base64.decode (new String (charBuf));
          charBuf.setLength (0);
        } else if (localPart.equals ("SignatureValue")) {
          if (!recordChars) {
            error = new SignatureVerifyException ("Internal Error??");
            inProcess = false;
            return;
          }
          recordChars = false;
          signatureValue = Base64.decode (new String (charBuf));
          charBuf.setLength (0);
        } else if (localPart.equals ("KeyValue")) {
          if (!recordChars) {
            error = new SignatureVerifyException ("Internal Error??");
            inProcess = false;
            return;
          }
          recordChars = false;
          key = Base64.decode (new String (charBuf));
          charBuf.setLength (0);
        } else if (localPart.equals ("X509Certificate")) {
          if (!recordChars) {
            error = new SignatureVerifyException ("Internal Error??");
            inProcess = false;
            return;
          }
          recordChars = false;
          // Reaching the certificate end starts the SignedInfo check. c14nURI, signatureMethodURI
          // and signatureValue must be set by then.
          byte [] certbytes = Base64.decode (new String (charBuf));
          charBuf.setLength (0);
          try {
            signedInfoIsValid = verifySignedInfo (certbytes);
          } catch (Exception ex) {
            // On failure, signedInfoIsValid keeps its earlier value and the exception is kept in
            // error.
            error = ex;
            inProcess = false;
          }
        }
      }
    }
  }

  /**
   * Parses the DER certificate bytes and replays the recorded SignedInfo through the canonicalizer
   * chosen by c14nURI. The canonical bytes go to the SignatureMethod chosen by signatureMethodURI,
   * keyed with the certificate's public key, and the result is checked against signatureValue.
   */
  private boolean verifySignedInfo (byte [] certbytes) throws Exception {
    // Byte[] -> InputStream -> X509Certificate
    ByteArrayInputStream bais = new ByteArrayInputStream (certbytes);
    CertificateFactory certFactory =
      CertificateFactory.getInstance ("X.509");
    X509Certificate cert = (X509Certificate)
                           certFactory.generateCertificate (bais);

    // Canonicalize
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    Canonicalizer c11r = Canonicalizer.getInstance (c14nURI);
    // An unknown canonicalization or signature URI gives a null lookup, which becomes an exception
    // that endElement stores in error.
    if (c11r == null)
      throw new SignatureVerifyException ("Unknown CanonicalizationMethod Algorithm: " +
                                          c14nURI);
    c11r.canonicalize (new Infoset (recorder), baos);

    // getting of signature
    SignatureMethod sm = SignatureMethod.getInstance (signatureMethodURI);
    if (sm == null)
      throw new SignatureVerifyException ("Unknown SignatureMethod Algorithm: " +
                                          signatureMethodURI);
    sm.initVerify (cert.getPublicKey ());
    sm.update (baos.toByteArray ());

    // Verify signature
    return sm.verify (signatureValue);
  }

  public void characters (char[] ch, int start, int length)
  throws SAXException {
    if (inProcess) {
      if (record) {
        recorder.addCharacters (ch, start, length);
      }

      // Text is both recorded and buffered when, for example, a DigestValue sits inside
      // SignedInfo.
      if (recordChars) {
        charBuf.append (ch, start, length);
      }
    }
  }

  public void ignorableWhitespace (char [] ch, int start, int length)
  throws SAXException {
    if (inProcess) {
      if (record) {
        recorder.addIgnorableWhitespace (ch, start, length);
      }

      // Ignorable whitespace is handled like characters, so whitespace around base64 text also
      // reaches Base64.decode.
      if (recordChars) {
        charBuf.append (ch, start, length);
      }
    }
  }

  public void processingInstruction (String target, String data)
  throws SAXException {
    // Processing instructions are kept only for the SignedInfo replay and never reach charBuf.
    if (inProcess && record) {
      recorder.addProcessingInstruction (target, data);
    }
  }
}

/*
 * Checks an XML signature held in a DOM element. verify walks the element's children and hands
 * SignedInfo to processSignedInfo, which picks the canonicalizer and signature method and turns
 * each Reference into an ObjectValidity. It hands KeyInfo to processKeyInfo, which sets the public
 * key and certificate, and stores each Object under its Id in objectHash. It then checks the
 * canonicalized SignedInfo against the decoded SignatureValue and asks each ObjectValidity to
 * verify itself against objectHash. Results stay in fields that the getters read, so the getters
 * reflect only the last call to verify, and each call resets that state first.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VerifyDOM implements Verify {
    static final boolean DEBUG = false;
    static final boolean pkcs7 = false;

    /**
     * Set by verify: true only when SignedInfo verified and every collected reference verified as
     * well.
     */
    boolean allValid;
    boolean signedInfoIsValid;

    private static org.apache.log4j.Category syslog =
	org.apache.log4j.Category.getInstance(VerifyDOM.class.getName());

    private Certificate certificate;

    /**
     * ObjectValidity entries, one per Reference in SignedInfo, in document order; the index-based
     * getters address this list.
     */
    Vector objects;

    Canonicalizer c11r;
    SignatureMethod signatureMethod;
    /**
     * Maps each Object element's Id attribute to the element, and is passed to every
     * ObjectValidity when it verifies.
     */
    public Hashtable objectHash;

    public boolean isValid() {
	return allValid;
    }

    public boolean getSignedInfoValidity() {
	return signedInfoIsValid;
    }

    public int getNumberOfObjects() {
	return ((objects == null) ? 0 : objects.size());
    }

    /**
     * Needs verify to have run, and objIndex must lie between 0 and getNumberOfObjects()-1.
     */
    public boolean getObjectValidity(int objIndex) {
	return ((ObjectValidity)objects.elementAt(objIndex)).valid;
    }

    public String getObjectMessage(int objIndex) {
	return ((ObjectValidity)objects.elementAt(objIndex)).error;
    }

    public int getObjectLocationType(int objIndex) {
	return ((ObjectValidity)objects.elementAt(objIndex)).locationType;
    }

    public String getObjectLocation(int objIndex) {
	return ((ObjectValidity)objects.elementAt(objIndex)).location;
    }

    public String getObjectType(int objIndex) {
	return ((ObjectValidity)objects.elementAt(objIndex)).type;
    }

    public void verify(Element signature)
	    throws SignatureVerifyException  {
	// The collections are reused across calls but emptied, so no entries from an earlier signature
	// survive into this one.
	if (objects==null)
	    objects=new Vector();
	else
	    objects.removeAllElements();
	if (objectHash==null)
	    objectHash = new Hashtable();
	else
	    objectHash.clear();
	// Every result and parsed piece is reset, so a call that throws partway leaves no results from
	// a previous signature behind.
	allValid = false;
	signedInfoIsValid = false;
	c11r = null;
	signatureMethod = null;
	publicKey = null;
	certificate = null;
	Element signedInfoNode = null;
	byte[] signatureValue = null;
	Element keyInfoNode = null;

	// Only children in the XML signature namespace are acted on; any other child is skipped.
	for(Node ch=DOMUtil.getFirstChild2(signature); ch != null;
		ch=DOMUtil.getNextSibling2(ch)) {
	    if (ch.getNodeType()==Node.ELEMENT_NODE) {
		Element el=(Element) ch;
		String local = DOMUtil.getLocalPart(el);
		String ns = DOMUtil.getNamespace(el);
		if (XSignature.isXmldsig(ns)) {
		    if (local.equals("SignedInfo"))  {
			signedInfoNode = el;
			processSignedInfo(el);
		    } else if (local.equals("SignatureValue")) {
			signatureValue = Base64.decode(DOMUtil.getStringValue(el));
if (syslog.isDebugEnabled()) {
    syslog.debug("verify:signatureValue length = "+signatureValue.length
+" byte(s)");    
    syslog.debug("signatureValue data = ["+new BigInteger(
signatureValue).toString(16)+"]");
}
		    } else if (local.equals("KeyInfo")) {
			keyInfoNode = el;
			try	{
			    // signatureValue is passed as decoded so far, so it is still null when KeyInfo
			    // comes before SignatureValue.
			    processKeyInfo(el, signatureValue);
			} catch (CertificateException ce) {
			    throw new SignatureVerifyException(ce.getMessage());
			}
		    } else if (local.equals("Object")) {
			String id = el.getAttribute("Id");
			// Every Object is stored under its Id, so a missing or empty Id is rejected rather
			// than stored.
			if (id == null || id.length() == 0)
			    throw new SignatureVerifyException(
				"No support for an Object without an Id attribute.");
if (syslog.isDebugEnabled()) {syslog.debug("verify:Object=[" + DOMUtil.toString(el)+"]");}
			objectHash.put(id,el);
		    }
		}
	    }
	}
	// All five pieces must be present after the walk; the canonicalizer and signature method are
	// set only when SignedInfo contained those elements.
	if (signedInfoNode == null)
	    throw new SignatureVerifyException("No SignedInfo element.");
	if (keyInfoNode == null)
	    throw new SignatureVerifyException("No KeyInfo element.");
	if (signatureValue == null)
	    throw new SignatureVerifyException("Could not get the signature value.");
	if (c11r == null)
	    throw new SignatureVerifyException("No CanonicalizationMethod.");
	if (signatureMethod == null)
	    throw new SignatureVerifyException("No SignatureMethod.");
	// verify SignedInfo
	try {
	    signedInfoIsValid = 
		verifySignedInfo(signedInfoNode, signatureValue);
	    syslog.debug("verify:SignedInfo is OK? = "+signedInfoIsValid);
	} catch (IOException ioe) { //Stream I/O problem
	    throw new SignatureVerifyException(ioe.getMessage());
	} catch (InvalidKeyException ike) {
	    throw new SignatureVerifyException(ike.getMessage());
	} catch (SignatureException se) {
	    throw new SignatureVerifyException(se.getMessage());
	}
	// One 2048-byte buffer is shared by all the reference checks in turn.
	byte buf[] = new byte[2048];
	// Results are combined with AND: a valid SignedInfo with references true and false gives
	// allValid false, and with no references allValid equals signedInfoIsValid.
	boolean result = signedInfoIsValid;
	if (objects != null) {
	    for (int i=0;i<objects.size();i++) {
		ObjectValidity ov = (ObjectValidity)objects.elementAt(i);
		ov.verify(buf,objectHash);
		syslog.debug("verify:object validity:"+ov.valid);
		result = result && ov.valid;
	    }
	}
	allValid = result;
	syslog.debug("verify:All valid? ="+result);
    }

 // Verify singedInfo

    private boolean verifySignedInfo(Element signedInfoNode, byte[] signatureValue)
	    throws IOException, InvalidKeyException, SignatureException {

	// The signature covers the canonical bytes of SignedInfo, so SignedInfo is serialized with the
	// chosen canonicalizer before the signature method checks those bytes against signatureValue
	// with publicKey.
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	c11r.canonicalize(new Infoset(signedInfoNode), baos);
	signatureMethod.initVerify(publicKey);
	if (syslog.isDebugEnabled()) {
	   byte b[]=baos.toByteArray();
	   syslog.debug("verifySignedInfo: Bytes ("+b.length+")=["+new String(b)+"]");
	}
	byte buf[] = baos.toByteArray();
	// strip a leading UTF-16 little-endian byte order mark
	if (buf[0] == (byte)0xff && buf[1] == (byte)0xfe) {
	    // Copies everything after the first two bytes, so a 10-byte output becomes 8 bytes.
	    byte[] tmp = new byte[buf.length-2];
	    System.arraycopy(buf, 2, tmp, 0, buf.length - 2);
	    buf = tmp;
	}
	signatureMethod.update(buf);
	return signatureMethod.verify(signatureValue);
    }

 // Define PublicKey from KeyInfo

    PublicKey publicKey = null;

    /**
     * Sets publicKey and certificate from the first KeyInfo seen; because verify clears publicKey,
     * any later KeyInfo in the same signature returns at once. Each X509Certificate under X509Data
     * is Base64-decoded and parsed as X.509, and a KeyName whose text is exactly SKS loads a
     * certificate from a CertificateFactory of that type; a later match overwrites an earlier one.
     * Throws if no key was found.
     */
    private void processKeyInfo(Element keyInfo, byte[] signatureValue)
	    throws SignatureVerifyException, CertificateException {
	if (publicKey != null)
	    return;
	for(Node ch=DOMUtil.getFirstChild2(keyInfo); ch!=null;
		ch=DOMUtil.getNextSibling2(ch)) {
	    if (ch.getNodeType()!=Node.ELEMENT_NODE) continue;
	    Element el=(Element) ch;
	    String local = DOMUtil.getLocalPart(el);
	    String ns = DOMUtil.getNamespace(el);
	    if (XSignature.isXmldsig(ns)) {
		if (local.equals("X509Data")) {
                    for(Node x5=DOMUtil.getFirstChild2(el); x5!=null;
                            x5=DOMUtil.getNextSibling2(x5)) {
                        if (x5.getNodeType()!=Node.ELEMENT_NODE) continue;
                        Element x5Element=(Element) x5;
			String x5local = DOMUtil.getLocalPart(x5Element);
			String x5ns = DOMUtil.getNamespace(x5Element);
			if (XSignature.isXmldsig(x5ns)) {
			    if (x5local.equals("X509Certificate")) {
				byte[] certbytes = Base64.decode(DOMUtil.getStringValue(x5Element));
				java.io.ByteArrayInputStream bais =
				    new java.io.ByteArrayInputStream(certbytes);
				CertificateFactory certFactory =
				    CertificateFactory.getInstance("X.509");
				certificate = certFactory.generateCertificate(bais);
				if (syslog.isDebugEnabled()) {
				    syslog.debug("processKeyInfo: Certificate: "+
certificate);
				 }
				publicKey = certificate.getPublicKey();
			    }
			}
		    }
		}
		if (local.equals("KeyName")) {
                    for (Node child=el.getFirstChild(); child!=null;
                            child=child.getNextSibling()) {
                        if (child.getNodeType()==Node.TEXT_NODE &&
                                child.getNodeValue().equals("SKS")) {
				CertificateFactory certFactory =
				    CertificateFactory.getInstance("SKS");
				certificate = certFactory.generateCertificate(null);
				publicKey = certificate.getPublicKey();
			    }
		    }
		}
	    }
	}
	if (publicKey== null) {
	    throw new SignatureVerifyException("The KeyInfo element has no key.");
	}
    }

    /**
     * Sets c11r and signatureMethod from their Algorithm attributes, so a repeated element
     * overwrites the earlier one, and appends one entry per Reference in document order.
     */
    private void processSignedInfo(Element signedInfo)
	    throws SignatureVerifyException  {
	for(Node ch=DOMUtil.getFirstChild2 (signedInfo);
		ch!=null; ch=DOMUtil.getNextSibling2(ch)) {
	    if (ch.getNodeType()!=Node.ELEMENT_NODE) continue;
	    Element el=(Element) ch;
	    String local = DOMUtil.getLocalPart(el);
	    String ns = DOMUtil.getNamespace(el);
	    if (XSignature.isXmldsig(ns)) {
		if (local.equals("CanonicalizationMethod"))
		    c11r = Canonicalizer.getInstance(el.getAttribute("Algorithm"));
		else if (local.equals("SignatureMethod"))
		    signatureMethod = SignatureMethod.getInstance(el.getAttribute("Algorithm"));
		else if (local.equals("Reference"))
		    processObjectReference(el);
	    }
	}
    }

    /**
     * A URI attribute takes priority over IDREF: with URI the entry gets location type 0 and the
     * URI, otherwise type 1 and the IDREF, which may be null. Transforms are added in document
     * order, and DigestValue is Base64-decoded when Encoding is absent, empty or the xmldsig
     * base64 URI; any other encoding is rejected.
     */
    private void processObjectReference(Element ch)
	    throws SignatureVerifyException {
	Attr attr = ch.getAttributeNode("URI");
	String uri=(attr!=null) ? attr.getNodeValue() : null;
	attr = ch.getAttributeNode("IDREF");
	String idref=(attr!=null) ? attr.getNodeValue() : null;
	attr = ch.getAttributeNode("Type");
	String type=(attr!=null) ? attr.getNodeValue() : null;
	// location type 0 is a URI, 1 is an IDREF
	ObjectValidity ov =
	    (uri != null) ? new ObjectValidity(0,uri,type) :
		new ObjectValidity(1,idref,type);
	for(Node gch=DOMUtil.getFirstChild2(ch); gch != null;
		gch=DOMUtil.getNextSibling2(gch)) {
	    if (gch.getNodeType()!=Node.ELEMENT_NODE) continue;
	    Element el=(Element) gch;
	    String glocal = DOMUtil.getLocalPart(el);
	    String gns = DOMUtil.getNamespace(el);
	    if (XSignature.isXmldsig(gns)) {
		if (glocal.equals("Transforms"))
		    for(Node tr=DOMUtil.getFirstChild2(el);
			    tr != null; tr=DOMUtil.getNextSibling2(tr)) {
			if (tr.getNodeType()!=Node.ELEMENT_NODE) continue;
			el=(Element) tr;
			String tlocal = DOMUtil.getLocalPart(el);
			String tns = DOMUtil.getNamespace(el);
			if (XSignature.isXmldsig(tns))
			    if (tlocal.equals("Transform"))
				ov.addTransform(createTransform(el));
		    }
		else if (glocal.equals("DigestMethod"))
		    ov.digestMethod = el.getAttribute("Algorithm");
		else if (glocal.equals("DigestValue")) {
		    String enc = el.getAttribute("Encoding");
		    if (enc == null || enc.length() == 0)
			ov.digest = Base64.decode(DOMUtil.getStringValue(el));
		    else if (enc.equals("http://www.w3.org/2000/01/xmldsig/base64"))
			ov.digest = Base64.decode(DOMUtil.getStringValue(el));
		    else
			throw new SignatureVerifyException("This Encoding '" +
			    enc + "' is not supported.");
		}
	    }
	}
	// The entry is added even when the Reference had no DigestMethod or DigestValue.
	objects.addElement(ov);
    }
	
    /**
     * Only the two Algorithm URIs below are recognized; anything else, including a missing
     * attribute, which DOM reports as an empty string, throws.
     */
    private Transform createTransform(Element transformElement)
	    throws SignatureVerifyException {
	Transform tr = null;
	String alg = transformElement.getAttribute("Algorithm");
	if (alg.equals("http://www.w3.org/TR/1999/WD-xml-c14n-19991115"))
	    tr = new W3CCanonicalizer();
	else
	    if (alg.equals("http://www.ftc.ru/xmldsig#zlib"))
		tr = new Ztransform();
	    else
		throw new SignatureVerifyException("Unsupported Transform algorithm: "+alg);
	return tr;
    }

    /**
     * Certificate parsed during the last verify, or null before verify has run or when it failed
     * before reaching KeyInfo.
     */
    public Certificate  getCertificate() {
	return certificate;
    }
}

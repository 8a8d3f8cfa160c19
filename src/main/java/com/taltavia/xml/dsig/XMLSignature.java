/*
 * Verifies an XML Signature held as a DOM element when an XMLSignature is built from an Element.
 * It gathers the first child element of each Object and takes a base64 MD5 digest of the canonical
 * first Manifest. For each Signature element, it requires that digest text to occur in the
 * canonical SignedInfo. It then verifies the SignatureValue with the KeyInfo certificate and the
 * algorithm named in SignatureMethod. The certificates and signature texts are kept by signature
 * index, and any failure is raised as an exception from the constructor.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.XmlUtils;
import com.taltavia.dom.util.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// Verifies a W3C XML Signature given as a DOM element.
//
public class XMLSignature extends XSignature {
	
	private static Category syslog = Category.getInstance(XMLSignature.class.getName());
	
	public X509Certificate[] getCertificates(){
		return certificates;
	}
	

	protected boolean isCompressed = false;
	/**
	 * Filled by init with one certificate per Signature element, at the same index as sigValues.
	 */
	protected X509Certificate[] certificates = new X509Certificate[0];
	protected Element elem;
	protected Element[] elData = new Element[0];
	protected String[] sigValues = new String[0];
	protected String signatureAlgorithm="SHA1withRSA";

	private String extInfo=null;
	private Manifest manifest;
	
    public XMLSignature(byte[] data) throws SignatureException {
		
    }

    /**
     * Runs the full verification; a bad signature or a missing reference makes the constructor
     * throw instead of returning.
     */
    public XMLSignature(Element el) throws SignatureException {
        init(el);
    }

    public String getExtInfo(){
        return extInfo;
    }

	/*
	* Collects the signed objects, checks that every SignedInfo references
	* the manifest digest and verifies each signature with its certificate.
	*/
    private void init(Element el) throws SignatureException {

        elem=el;

        // getElementsByTagName matches the literal qualified name, so the unprefixed and the
        // "dsig:" forms are tried; other prefixes are not found.
        NodeList objects=el.getElementsByTagName("Object");
        if(objects.getLength()==0)
            objects=el.getElementsByTagName("dsig:Object");

        NodeList sigs=el.getElementsByTagName("Signature");
        if(sigs.getLength()==0)
            throw new SignatureException("No Signature element.");

		// parse manifest node.
        Manifest mnfst=new Manifest(el);

		// Uses the first Manifest in document order as the one every SignedInfo must point to.
		Node xmlManifest=el.getElementsByTagName("Manifest").item(0);

		// assemble numbers and data
		
		
		elData=new Element[objects.getLength()];
        Vector v=new Vector();

		for(int i=0;i<objects.getLength();i++){
			Element e=(Element)objects.item(i);
            // Objects without a child element are skipped.
            e=(Element)XmlUtils.getFirstChildElement(e);
			
			if(e!=null){
                v.add(e);
			}
		}
        // The target array already has one slot per Object, so toArray fills it in place; any
        // slots for skipped Objects stay null at the end.
        elData=(Element[])v.toArray(elData);

        syslog.debug("init:Manifest correct");

        String manifestDigest = digest(getCanonic((Element)xmlManifest));
        
        if(syslog.isDebugEnabled()){
        	syslog.debug("init:Manifest digest="+manifestDigest);
        }

        certificates=new X509Certificate[sigs.getLength()];

		sigValues=new String[sigs.getLength()];

		for(int i=0;i<sigs.getLength();i++){

			// get root container
			Element sig=(Element)sigs.item(i);

			Element sigInfo=(Element)sig.getElementsByTagName("SignedInfo").item(0);

			// get certificate and make X509 Object
			certificates[i]=getCertificate(sig);

			// get canonical form of signedinfo
			String strSigInf = getCanonic(sigInfo);
			
			// The link is a plain substring search for the base64 digest anywhere in the canonical
			// SignedInfo text.
			if(strSigInf.indexOf(manifestDigest)<0)
				throw new SignatureException("Cannot find correct reference to the manifest in the SignedInfo.");

			// get signature
			Element sigVal=(Element)sig.getElementsByTagName("SignatureValue").item(0);
			String sigValueText=DOMUtil.getStringValue(sigVal);
			byte[] sigValueBytes = Base64.decode(sigValueText);

			sigValues[i]=sigValueText;

			// get signature algorithm
            Element sigMethod=(Element)sigInfo.getElementsByTagName("SignatureMethod").item(0);
			String sigAlg =sigMethod.getAttribute("Algorithm");

			// verify
			try{
                // The algorithm is looked up separately for each signature from its own
                // SignatureMethod.
                SignatureMethod sigProceeder = SignatureMethod.getInstance(sigAlg);
				sigProceeder.initVerify(certificates[i].getPublicKey());
				
				if(syslog.isDebugEnabled()){
					syslog.debug("init: Public Key = "+certificates[i].getPublicKey());
				}

				// getBytes uses the platform default charset, the same one getCanonic used to turn
				// the canonical bytes into this string.
				sigProceeder.update(strSigInf.getBytes());
                syslog.debug("init:Sig inf = " + strSigInf);

                if(syslog.isDebugEnabled()){
                	syslog.debug("init: certificate = "+sigValueText);
                }

				boolean res = sigProceeder.verify(sigValueBytes);

				// This SignatureException is caught just below, so callers see a failed signature
				// as a SecurityException.
				if(!res) throw new SignatureException("Signature failed.");
			}
			catch(SignatureException e){
				throw new SecurityException("Cannot proceed signature with input params."+e);
			}
            catch(InvalidKeyException e){
                throw new SecurityException("One of XMLSignature certificates contains invalid key."+e);
            }
            // Runs on every pass, so the same parsed manifest and its extra info are stored after
            // each verified signature.
            extInfo=mnfst.getExtInf().toString();
            manifest=mnfst;
		}
	}

	/**
	 * Returns the first signed data element, or null when no Object had a child element.
	 */
	public Element getSignedData(){
		if(elData!=null){
			if(elData.length>0)
				return elData[0];
		}
		return null;
	}

	/*
	* return X509 certificate object created from the base64 encoded X509Certificate in the KeyInfo of the element.
	*/
	private X509Certificate getCertificate(Element el) throws SignatureException {
		// get KeyInfo
		Element keyInfo=(Element)el.getElementsByTagName("KeyInfo").item(0);
		// The first X509Data and X509Certificate under the first KeyInfo of the signature are
		// used.
		Element xData=(Element)keyInfo.getElementsByTagName("X509Data").item(0);
		Element xCert=(Element)xData.getElementsByTagName("X509Certificate").item(0);

		String cer=DOMUtil.getStringValue(xCert);
		byte[] der = Base64.decode(cer);

		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(der));
		}
		catch(CertificateException e){
			// Certificate parse failures are turned into a SignatureException.
			throw new SignatureException("Invalid certificate in the XMLSignature.Code is untrusted.");
		}
	}

	/*
	* Create an MD5 digest of the string and return it in Base64
	*/
	private String digest(String dat) throws SecurityException {
		try{
            if (syslog.isDebugEnabled()) {
                syslog.debug("digest: <- [" + dat + "]");
            }
            byte[] d = dat.getBytes();
            if (syslog.isDebugEnabled()) {
                // The hex form is built only for debug logging; BigInteger may add a leading minus
                // sign when the first byte is 0x80 or above.
                syslog.debug("digest: (hex) <- [" + new BigInteger(d).toString(16).toUpperCase() + "]");
            }

            // The base64 text is compared as a string in init, so both sides must use the same
            // base64 formatting.
            String r = Base64.encode(MessageDigest.getInstance("MD5").digest(d));
            if (syslog.isDebugEnabled()) {
                syslog.debug("digest: (base64) -> [" + r + "]");
            }
            return r;
		}
		catch(NoSuchAlgorithmException e){
			throw new SecurityException("SHA algorithm not available."+e);
		}
	}

	/**
	 * Canonicalizes the element with CanonicalizerW3C into memory and decodes the bytes with the
	 * default charset; an IOException becomes an unchecked RuntimeException.
	 */
	private String getCanonic(Element el){

        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

			CanonicalizerW3C c11r = new CanonicalizerW3C();

            c11r.canonicalize(new Infoset(el),baos);

            baos.close();
            return new String(baos.toByteArray());
        }
        catch(IOException e){
            throw new RuntimeException("Unable to canonicalize data while XMLSignature creating.");
        }
	}

	public XMLSignature(){
	}

    public ObjectReference createObjectReference(InputStream is,String uri){
    	// The reference reads its content from the given stream under the given URI and uses the
    	// digester held in defaultDigester.
    	ObjectReference or = new ObjectReference.File(is,uri);
		or.setDigestMethod(this.defaultDigester);
        return or;
    }

    public Manifest getManifest(){
		return manifest;
	}
	
	public void setManifest(Manifest aManifest){
		manifest = aManifest;
	}
}

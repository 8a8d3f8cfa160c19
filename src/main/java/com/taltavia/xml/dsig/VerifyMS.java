/*
 * Extends VerifyDOM so that a signature can be checked in either of two layouts. verify first runs
 * the inherited check on the element's first child element, and if that throws anything, it reads
 * the element itself with XMLSignature. The isNotMS flag records which path succeeded, and the
 * getters consult it to answer either from the inherited state or from the underscore fields
 * filled by verifyDetached. Call verify before the getters, since they depend on the flag and the
 * fields it sets.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.XmlUtils;
import com.taltavia.dom.util.DOMUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 *  Verifies a signature either in the enveloping format handled by
 *  VerifyDOM or, failing that, in the detached format via XMLSignature.
 */
public class VerifyMS extends VerifyDOM implements Verify{

	/**
	 * True when the last verify used the inherited path; it starts true, so the getters delegate
	 * to VerifyDOM until a detached verification succeeds.
	 */
	private boolean isNotMS=true;
	private Vector sigNode=new Vector();
	
	
		static final boolean _pkcs7=false;

	    boolean  _allValid=true;
	    boolean _signedInfoIsValid=true;

	    /**
	     * Certificates read by XMLSignature in the detached path.
	     */
	    private Certificate [] _certificates;

	    Vector _objects;

	    Canonicalizer _c11r;
	    SignatureMethod _signatureMethod;
	    public Hashtable _objectHash;
	    PublicKey _publicKey=null;



    public boolean isValid() {
	if (isNotMS) return super.isValid();
	return _allValid;
    }

    public boolean getSignedInfoValidity() {
	if (isNotMS) return super.getSignedInfoValidity();
	return _signedInfoIsValid;
    }

    public int getNumberOfObjects() {
	if (isNotMS) return super.getNumberOfObjects();
	return ((_objects == null) ? 0 : _objects.size());
    }

    /**
     * In the detached path every object index reports valid.
     */
    public boolean getObjectValidity(int objIndex) {
	if (isNotMS) return super.getObjectValidity(objIndex);
	return true;
    }

    public String getObjectMessage(int objIndex) {
	if (isNotMS) return super.getObjectMessage(objIndex);
	return ((ObjectValidity)_objects.elementAt(objIndex)).error;
    }

    public int getObjectLocationType(int objIndex) {
	if (isNotMS) return super.getObjectLocationType(objIndex);
	return ((ObjectValidity)_objects.elementAt(objIndex)).locationType;
    }

    public String getObjectLocation(int objIndex) {
	if (isNotMS) return super.getObjectLocation(objIndex);
	return ((ObjectValidity)_objects.elementAt(objIndex)).location;
    }

    public String getObjectType(int objIndex) {
	if (isNotMS) return super.getObjectType(objIndex);
	return ((ObjectValidity)_objects.elementAt(objIndex)).type;
    }

        private static org.apache.log4j.Category syslog =
                    org.apache.log4j.Category.getInstance(VerifyMS.class.getName());


    public void verify(Element signature)
            throws SignatureVerifyException  {
        try{
            // The enveloping layout is looked for one level down, at the first child element, not
            // at the element passed in.
            super.verify((Element)XmlUtils.getFirstChildElement(
                            signature));
            isNotMS=true;
            syslog.debug("verify:Signature verified as enveloping format.");
            return;
        }catch(Exception e){
            syslog.debug("verify:Cannot be verified as enveloping format.");
            try{
        	verifyDetached(signature);
        	isNotMS=false;
        	syslog.debug("verify:Signature verified as detached format.");
        	return;
            }catch(Exception ex){
                syslog.debug("verify:Cannot be verified as detached format:"+DOMUtil
                .toString(signature),ex);
                // The causes of both failures are only logged; the exception thrown carries no
                // message.
                throw new SignatureVerifyException();
            }
        }
    }


    /**
     * Reads certificates, the manifest's extended info, the signed data and the manifest's object
     * hash through XMLSignature. objectHash here is the inherited field, so the inherited map is
     * replaced. _objects is left empty, so getNumberOfObjects returns 0 in this path.
     */
    private void verifyDetached(Element signature)
	    throws SignatureVerifyException  {

        try {
            XMLSignature xsig = new XMLSignature(signature);
            _certificates=xsig.getCertificates();
                extInfo=xsig.getManifest().getExtInf().toString();
            new ObjectValidity(0,"","");

            _objects=new Vector();

            signedData=xsig.getSignedData();

            _signedInfoIsValid=true;
            objectHash=xsig.getManifest().getObjectHash();
        } catch (SignatureException se) {
            se.printStackTrace();
            throw new SignatureVerifyException(se.getMessage());
        }
    }

    private Element signedData=null;

    /**
     * Signed data set by a detached verification; it stays null until one succeeds.
     */
    public Element getSignedData(){
        return signedData;
    }

    private boolean processSignature() throws SignatureVerifyException,
        SignatureException, InvalidKeyException, IOException{
        for(int i=0;i<sigNode.size();i++){
            Element sig=(Element)sigNode.elementAt(i);

        }
        return true;
    }

    /**
     * In the enveloping path, the single certificate from VerifyDOM is wrapped in a one-element
     * array.
     */
    public Certificate [] getCertificates(){
        if (isNotMS) {
            return new Certificate[] {super.getCertificate()};
        }
        return _certificates;
    }

    private String extInfo=null;
    /**
     * Extended info text from the manifest, set only by the detached path.
     */
    public String getExtInfo(){
        return extInfo;
    }
}

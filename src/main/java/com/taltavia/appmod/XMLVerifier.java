package com.taltavia.appmod;

import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyMS;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used to verify the XML file signed by the client.
 *
 */
public class XMLVerifier
{
    /**
     * Results accumulate across calls to verify; these vectors are never cleared, so a reused
     * verifier also returns objects and certificates from earlier documents.
     */
    private Vector objects = new Vector();
    private Vector certificates = new Vector();

    private String trustStorePath = "jks.store";
    private String trustStorePassword = "";

    private VerifyMS vms;

    protected X509TrustManager tm;

    /**
     *	Verifies document
     *  Checks if all certificates are trusted
     *
     * @param xmlReq - XML document to verify
     *
     * @throws SignatureVerifyException - if document cant be verified
     */
    public void verify(Element xmlReq) throws SignatureVerifyException
    {
	// A null document is accepted without any check, and the collected results stay unchanged.
	if (xmlReq == null)
	    return;
    	Node node = XmlUtils.getFirstChildElement(xmlReq);

	// A document with no child element is rejected before the signature is checked.
	if (node == null)
	    throw new SignatureVerifyException("No data in the Document");

    	vms = new VerifyMS();
        vms.verify(xmlReq);
        if (!vms.isValid())
            throw new SignatureVerifyException("Invalid signature");

	Certificate[] crts = vms.getCertificates();
        for (int i = 0; i < crts.length; i++)
        {
            Certificate crt = crts[i];
            if (crt instanceof X509Certificate)
            {
                try
                {
                    X509Certificate[] certs = {(X509Certificate)crt};
                    // The trust manager is built once, on the first X509 certificate, and then
                    // kept. Changing the trust store path or password afterwards has no effect on
                    // this instance.
                    if (tm == null)
                    {
                        // Create trust manager
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                        KeyStore tks = KeyStore.getInstance("JKS");
                        char jksPasswd[] = trustStorePassword.toCharArray();
                        tks.load(new FileInputStream(trustStorePath), jksPasswd);
                        tmf.init(tks);
                        // Only the first trust manager returned by the factory is used.
                        tm = (X509TrustManager)tmf.getTrustManagers()[0];
                    }

                    if (!tm.isClientTrusted(certs))
                        throw new SignatureVerifyException("Untrusted certificate found.");
                }
                catch(Exception e)
                {
                    // Every failure is rethrown with only its message, including the
                    // untrusted-certificate exception thrown just above.
                    throw new SignatureVerifyException("Can't verify certificate:" + e.getMessage());
                }
            }
            else
                // certificates that are not X509 can't be checked against the trust store
                throw new SignatureVerifyException("Untrusted certificate found.");
            certificates.add(crts[i]);
        }

        Enumeration e = vms.objectHash.elements();

        while (e.hasMoreElements())
        {
            Element xmlData = (Element)e.nextElement();

            xmlData = (Element)XmlUtils.getFirstChildElement(xmlData);

            if (xmlData == null)
        	    continue;

            // For each signed object only its first child element is kept, and SignatureProperties
            // children are skipped.
            if (xmlData.getNodeName().equals("SignatureProperties"))
            	continue;

            objects.add(xmlData);
        }
    }

    /**
     * Returns vector of objects (node elements) to validate
     */
    public Collection getObjects()
    {
    	return objects;
    }

    /**
     * Returns vector of X509Certificates
     */
    public Collection getCertificates()
    {
	return certificates;
    }

    /**
     * Returns trust store database path
     */
    public String getTrustStorePath()
    {
	return trustStorePath;
    }

    /**
     * Sets trust store path
     */
    public void setTrustStorePath(String aTrustStorePath)
    {
	trustStorePath = aTrustStorePath;
    }

    /**
     * Gets trust store password
     */
    public String getTrustStorePassword()
    {
	return trustStorePassword;
    }

    /**
     * Sets trust store password
     */
    public void setTrustStorePassword(String aTrustStorePassword)
    {
	trustStorePassword = aTrustStorePassword;
    }

}

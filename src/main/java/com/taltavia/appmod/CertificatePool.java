/*
 * Loads signing certificates and their private keys on demand and keeps them in one Hashtable,
 * shared JVM-wide through the system properties. A lookup by type string first checks the table;
 * on a miss it builds the certificate by one of three routes, either an "SKS" CertificateFactory
 * or one of two aliases in a JKS keystore under the jksCAD directory. It then stores the
 * certificate under the type and the key under the certificate. getPrivateKey depends on that
 * second entry, so it only finds a key for a certificate that was loaded here or passed to
 * putPrivateKey.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

import org.apache.log4j.Category;

public class CertificatePool {
    private static CertificatePool instance = null;

    private static Category syslog = Category.getInstance(CertificatePool.class);
    private static int[] lock = new int[1];

    /**
     * Holds two kinds of entry: type string to Certificate, and Certificate to PrivateKey.
     */
    private Hashtable certs = new Hashtable();  //Certificates

    private CertificatePool() {
    }

    /**
     * A cached certificate is returned at once. Otherwise one is loaded and both table entries are
     * written before it is returned.
     */
    public Certificate getCertificate(String certType) {
	syslog.debug("getCertificate: <- type=" + certType);
	Certificate cert = (Certificate)certs.get(certType); 
	if (cert != null)
	    return cert;
	
	PrivateKey privateKey = null;
	try {
		if (certType.indexOf("SKS") != -1 ){
			CertificateFactory certFactory = CertificateFactory.getInstance("SKS"); 
			cert = certFactory.generateCertificate(null);
			privateKey = (PrivateKey)cert.getPublicKey();
		}else if("1.2.643.2.2.20".equals(certType)){
			// The keystore is read again from disk on every cache miss, with passwords from
			// configuration that default to empty.
			String keystorepath = Cfg.getProperty("jksCAD") + java.io.File.separator + "jks.store";  
			java.security.KeyStore keystore = java.security.KeyStore.getInstance("JKS");
			char[] jksPin = null;
			jksPin = Cfg.getProperty("jksPin", "").toCharArray(); 
			char[] jksPasswd = null;
			jksPasswd = Cfg.getProperty("jksPassword", "").toCharArray(); 

			String alias = "ftc_cryptopro_10" ;
			keystore.load( new FileInputStream(keystorepath), jksPasswd );
			// Its getAlgorithm returns the requested type, while getEncoded and getFormat return
			// null.
			class myKey implements PrivateKey{
				public String getAlgorithm() {return "1.2.643.2.2.20";}
				public byte[] getEncoded() {return null;}
				public String getFormat(){return null;}
			};
			privateKey = new myKey();
			cert = keystore.getCertificate(alias) ;
		}
		else{
			String keystorepath = Cfg.getProperty("jksCAD") + java.io.File.separator + "jks.store";  
			java.security.KeyStore keystore = java.security.KeyStore.getInstance("JKS");
			char[] jksPin = null;
			jksPin = Cfg.getProperty("jksPin", "").toCharArray(); 
			char[] jksPasswd = null;
			jksPasswd = Cfg.getProperty("jksPassword", "").toCharArray(); 

			String alias = "ftc_0000000000_x" ;
			keystore.load( new FileInputStream(keystorepath), jksPasswd );
			privateKey = (PrivateKey)keystore.getKey(alias,jksPin);
			cert = keystore.getCertificate(alias) ;
		}

	} catch(Exception e) {
	    // Any failure while loading returns null and caches nothing, so the next call for this
	    // type tries again.
	    syslog.error("getCertificate:" + e);
	    return null;
	}

	if (cert != null)
	    putCertificate(certType, cert);
	// If getCertificate found no entry for the alias, cert is null here; putPrivateKey then logs a
	// warning and stores nothing.
	if (privateKey != null)
	    putPrivateKey(cert, privateKey);

	return cert;
    }

    /**
     * The cache key and the OID check use the key type, but the SKS route is chosen by the
     * certificate type.
     */
    public Certificate getCertificate(CertificateSelector selector) {
		String keyType = selector.getKeyType() ;
		syslog.debug("getCertificate: <- selector.type=" + keyType);
		Certificate cert = (Certificate)certs.get(keyType); 
		if (cert != null)
			return cert;
    		 
		PrivateKey privateKey = null;
		try {


			if (selector.getCertificateType().indexOf("SKS") != -1 ){
				CertificateFactory certFactory = CertificateFactory.getInstance("SKS"); 
				cert = certFactory.generateCertificate(null);
				privateKey = (PrivateKey)cert.getPublicKey();
			}else if("1.2.643.2.2.20".equals(keyType)){
				syslog.debug("getCertificate:  1.2.643.2.2.20 ");

				String keystorepath = Cfg.getProperty("jksCAD") + java.io.File.separator + "jks.store";  
				java.security.KeyStore keystore = java.security.KeyStore.getInstance("JKS");
				char[] jksPin = null;
				jksPin = Cfg.getProperty("jksPin", "").toCharArray(); 
				char[] jksPasswd = null;
				jksPasswd = Cfg.getProperty("jksPassword", "").toCharArray(); 
				// что использовать вместо alias
				String alias = "ftc_cryptopro_10" ;
				keystore.load( new FileInputStream(keystorepath), jksPasswd );
				class myKey implements PrivateKey{
					public String getAlgorithm() {return "1.2.643.2.2.20";}
					public byte[] getEncoded() {return null;}
					public String getFormat(){return null;}
				};
				privateKey = new myKey();
				cert = keystore.getCertificate(alias) ;
			}else{
				String keystorepath = Cfg.getProperty("jksCAD") + java.io.File.separator + "jks.store";  
				java.security.KeyStore keystore = java.security.KeyStore.getInstance("JKS");
				char[] jksPin = null;
				jksPin = Cfg.getProperty("jksPin", "").toCharArray(); 
				char[] jksPasswd = null;
				jksPasswd = Cfg.getProperty("jksPassword", "").toCharArray(); 

				String alias = "ftc_0000000000_x" ;
				keystore.load( new FileInputStream(keystorepath), jksPasswd );
				privateKey = (PrivateKey)keystore.getKey(alias,jksPin);
				cert = keystore.getCertificate(alias) ;
			}
		} catch(Exception e) {
			syslog.error("getCertificate:" + e);
			return null;
		}

		if (cert != null)
			putCertificate(keyType, cert);
		if (privateKey != null)
			putPrivateKey(cert, privateKey);
		return cert;
    }        

    public void putCertificate(String type, Certificate cert) {
	if (syslog.isDebugEnabled())
	    syslog.debug("putCertificate: <- type=" + type + " cert=" + cert);
	certs.put(type, cert);
    }

    public static CertificatePool getInstance() {
        // The instance lives in the JVM system properties, so classes that read the same property
        // name share one pool. The field is refreshed from that property on every call.
        instance = (CertificatePool)System.getProperties().get("com.taltavia.appmod.certficatePool");
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CertificatePool();
                    System.getProperties().put("com.taltavia.appmod.certficatePool", instance);
                }
            }
        }
        return instance;
    }

    public PrivateKey getPrivateKey(Certificate cert) {
	if (syslog.isDebugEnabled())
	    syslog.debug("getPrivateKey: <- " + cert);
	if (cert == null){
	    syslog.warn("getPrivateKey: Invalid argument: null certificate.");
	    return null;
	}
	// Looks the certificate up as a key, using its equals and hashCode, in the same table that
	// holds certificates by type.
	return (PrivateKey)certs.get(cert);
    }

    public void putPrivateKey(Certificate cert, PrivateKey key) {
	// only the key algorithm is logged, never the key material
	if (syslog.isDebugEnabled())
	    syslog.debug("putPrivateKey: <- cert=" + cert + " key=" + (key == null ? null : key.getAlgorithm()));

	if (cert == null || key == null) {
	    syslog.warn("putPrivateKey: Null certificate or key: cert=" + cert + ", key=" + (key == null ? null : key.getAlgorithm()));
	    return;
	}
	certs.put(cert, key);
    }


    public Certificate getCertificate(){
    	syslog.debug("getCertificate: default 'MD5withRSA'");
	    // With no defaultSignatureAlgorithm setting, this takes the plain keystore route with the
	    // "MD5withRSA" type.
	    String certType = Cfg.getProperty("defaultSignatureAlgorithm", "MD5withRSA");    		    
	    return getCertificate(certType);		    	
    }   
}

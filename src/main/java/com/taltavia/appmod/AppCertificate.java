/*
 * Holds one certificate's fields as strings and dates. The two field-by-field constructors fill
 * them from stored values, and the third fills them from a java.security.cert.Certificate. An
 * X509Certificate supplies every field except certID and insDate, with its key and whole encoding
 * Base64-encoded. An SKSCertificate supplies only subject, issuer, serial number and version, and
 * any other type, or null, is rejected with a RuntimeException. getSubjectName, which toString
 * also uses, can cut a configured CA name out of the subject on each call while the stored subject
 * stays unchanged.
 */
package com.taltavia.appmod;

import com.taltavia.gss.SKSCertificate;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.Base64;

public class AppCertificate {
	private int certID;
	private String publicKey = null;
	private String serialNumber = null;
	private java.util.Date validFrom;
	private java.util.Date validTo;
	private String subjectName = null;
	private String issuerName = null;
	private String algorithmName = null;
	private String value = null;
	private String version = null;
	private java.util.Date insDate;
	private String certificateRetrievalURL = null;
	private String keyAlgorithmName = null;	
 
  /**
   * One logger shared by every instance; the constructors write entry and exit lines to it at
   * debug level.
   */
  private static org.apache.log4j.Category syslog = org.apache.log4j.Category.getInstance(AppCertificate.class.getName());

  /**
   * Stores each argument as given with no checks, so any string or date may stay null; only a null
   * algorithm name is replaced.
   */
  public AppCertificate(int certID, String publicKey, String serialNumber, java.util.Date validFrom, java.util.Date validTo, String subjectName, String issuerName, String algorithmName, String value, String version, java.util.Date insDate, String certificateRetrievalURL, String keyAlgorithmName) {
	 syslog.debug("::AppCertificate: <-."); 
    this.certID = certID;
    this.publicKey = publicKey;
    this.serialNumber = serialNumber;
    this.validFrom = validFrom;
    this.validTo = validTo;
    this.subjectName = subjectName;
    this.issuerName = issuerName;
    // A null algorithm name takes the same "MD5withSKS" default that the SKSCertificate path sets,
    // so getAlgorithmName never returns null for objects built here.
    this.algorithmName = algorithmName == null ? "MD5withSKS" : algorithmName;
    this.keyAlgorithmName = keyAlgorithmName;
    syslog.debug("::Appcertificate(certID, puKey, #...)):CertAlgorithmName ="+this.algorithmName
    		+ "keyAlgorithmName ="+this.keyAlgorithmName); 
    this.value = value;
    this.version = version;
    this.insDate = insDate;
    this.certificateRetrievalURL = certificateRetrievalURL;
    syslog.debug("::AppCertificate: ->."); 
  }

  /**
   * A null cert matches neither instanceof test and ends in the "Unknown certificate type"
   * RuntimeException, as does any other Certificate subclass.
   */
  public AppCertificate(java.security.cert.Certificate cert) {
  	 if (syslog.isDebugEnabled())
			 syslog.debug("::Appcertificate(cert): <- cert = "+cert);   	
    if (cert instanceof com.taltavia.gss.SKSCertificate) {
      // The key and value come from a one-byte array, not from the certificate; validFrom, validTo
      // and keyAlgorithmName stay null on this path.
      publicKey = Base64.encode(new byte[1]);
      subjectName = ((SKSCertificate) cert).getSubject();
      issuerName = ((SKSCertificate) cert).getIssuer();
      serialNumber = ((SKSCertificate) cert).getSerialNumber();
      algorithmName = "MD5withSKS";
      value = Base64.encode(new byte[1]);
      version = ((SKSCertificate) cert).getVersion();
    } else if (cert instanceof java.security.cert.X509Certificate) {
      publicKey = Base64.encode(cert.getPublicKey().getEncoded());
      keyAlgorithmName = cert.getPublicKey().getAlgorithm();
      // Concatenating with "" turns the BigInteger serial into decimal text, and the subject and
      // issuer DNs into their toString form.
      serialNumber = "" + ((java.security.cert.X509Certificate) cert).getSerialNumber();
      validFrom = ((java.security.cert.X509Certificate) cert).getNotBefore();
      validTo = ((java.security.cert.X509Certificate) cert).getNotAfter();
      subjectName = "" + ((java.security.cert.X509Certificate) cert).getSubjectDN();
      issuerName = "" + ((java.security.cert.X509Certificate) cert).getIssuerDN();
      algorithmName = ((java.security.cert.X509Certificate) cert).getSigAlgName();
      syslog.debug("::Appcertificate(cert)::algorithmName ="+algorithmName+", keyAlgorithmName = "+keyAlgorithmName);
      try {
         value = Base64.encode(cert.getEncoded());
      } catch (java.security.cert.CertificateEncodingException e) {
        // The checked encoding exception is wrapped in an unchecked one, so this constructor
        // declares no exceptions.
        throw new RuntimeException("AppCertificate:::"+e);
      }
      // getVersion returns an int, so a version 3 certificate is stored as the string "3".
      version = "" + ((java.security.cert.X509Certificate) cert).getVersion();
    } else {
      throw new RuntimeException("AppCertificate:::Unknown certificate type.");
    }
    // The ldapURL property text is joined to the issuer DN with no separator, so a prefix P and
    // issuer "CN=CA" give "PCN=CA".
    certificateRetrievalURL =  Cfg.getProperty("ldapURL") + issuerName;
    syslog.debug("::Appcertificate(cert): ->."); 
  }

  
  /**
   * Same as the thirteen-argument constructor but leaves keyAlgorithmName null.
   */
  public AppCertificate(int certID, String publicKey, String serialNumber, java.util.Date validFrom, java.util.Date validTo, String subjectName, String issuerName, String algorithmName, String value, String version, java.util.Date insDate, String certificateRetrievalURL) {
		 syslog.debug("::AppCertificate: <-."); 
	    this.certID = certID;
	    this.publicKey = publicKey;
	    this.serialNumber = serialNumber;
	    this.validFrom = validFrom;
	    this.validTo = validTo;
	    this.subjectName = subjectName;
	    this.issuerName = issuerName;
	    this.algorithmName = algorithmName == null ? "MD5withSKS" : algorithmName;
	    syslog.debug("::Appcertificate(certID, puKey, #...)):CertAlgorithmName ="+this.algorithmName); 
	    this.value = value;
	    this.version = version;
	    this.insDate = insDate;
	    this.certificateRetrievalURL = certificateRetrievalURL;
	    syslog.debug("::AppCertificate: ->."); 
	  }


  public int getCertID() {
    return certID;
  }

  public void setCertID(int aCertID) {
    certID = aCertID;
  }

  /**
   * Subject and issuer go through their getters, so the subject may appear shortened and a null
   * subject throws; keyAlgorithmName is not printed.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("certID=");
    buf.append(certID);
    buf.append(", publicKey=");
    buf.append(publicKey);
    buf.append(", serialNumber=");
    buf.append(serialNumber);
    buf.append(", validFrom=");
    buf.append(validFrom);
    buf.append(", validTo=");
    buf.append(validTo);
    buf.append(", subjectName=");
    buf.append(getSubjectName());
    buf.append(", issuerName=");
    buf.append(getIssuerName());
    buf.append(", algorithmName=");
    buf.append(algorithmName);
    buf.append(", value=");
    buf.append(value);
    buf.append(", version=");
    buf.append(version);
    buf.append(", insDate=");
    buf.append(insDate);
    buf.append(", certificateRetrievalURL=");
    buf.append(certificateRetrievalURL);
    return buf.toString();
  }

  public String getPublicKey() {
    return publicKey;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String aSerialNumber) {
    serialNumber = aSerialNumber;
  }

  public java.util.Date getValidFrom() {
    return validFrom;
  }

  public java.util.Date getValidTo() {
    return validTo;
  }

  /**
   * Throws NullPointerException if subjectName is null. When caDN.1 occurs inside the subject,
   * returns what follows it plus one separator character: caDN.1 "O=Org" and subject
   * "O=Org,CN=User" give "CN=User" (0 + 5 + 1 = 6). A subject that ends with caDN.1
   * ("CN=User,O=Org") has nothing after it and is returned whole.
   */
  public String getSubjectName() {
    // An exact match is returned before any search; when caDN.1 is unset, equals(null) is false
    // and the null check below skips the search.
    if (subjectName.equals(Cfg.getProperty("caDN.1")))
      return subjectName;
    if (Cfg.getProperty("caDN.1") != null) {
      int i;
      // Only the first occurrence counts, and text before it is dropped as well:
      // "CN=User,O=Org,OU=Dept" with "O=Org" gives i = 8, 8 + 5 = 13 < 21, so substring(14)
      // returns "OU=Dept".
      if ((i = subjectName.indexOf(Cfg.getProperty("caDN.1"))) != -1 && i + Cfg.getProperty("caDN.1").length() < subjectName.length()) {
        return subjectName.substring(i + Cfg.getProperty("caDN.1").length() + 1);
      }
    }
    return subjectName;
  }

  public void setSubjectName(String aSubjectName) {
    subjectName = aSubjectName;
  }

  public String getIssuerName() {
    return issuerName;
  }

  public String getAlgorithmName() {
    return algorithmName;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String aValue) {
    value = aValue;
  }

  public String getVersion() {
    return version;
  }

  public java.util.Date getInsDate() {
    return insDate;
  }

  public String getCertificateRetrievalURL() {
    return certificateRetrievalURL;
  }
  
  public String getKeyAlgorithmName() {
	    return keyAlgorithmName;
  }
}

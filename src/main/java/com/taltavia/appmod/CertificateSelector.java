/*
 * Carries a key type and a certificate type to
 * CertificatePool.getCertificate(CertificateSelector). The two-argument constructor writes static
 * fields, so every selector reports the values from the most recent such construction.
 */
package com.taltavia.appmod;

import org.apache.log4j.Category;

public class CertificateSelector {

	private static Category syslog = Category.getInstance(CertificateSelector.class);
	private static String keyType  = null;
	private static String certType =  null;

		
	/**
	 * Leaves the static values as they are: null before any two-argument construction, otherwise
	 * the last ones set.
	 */
	public CertificateSelector() {
	}

	public  CertificateSelector(String keyType, String certType){
		syslog.debug("CertificateSelector:: keyType  = " + keyType +" certType = "+certType);
		CertificateSelector.certType = certType;
		CertificateSelector.keyType  = keyType ;
	}

	public String getCertificateType(){
		return certType;
	}

	public String getKeyType(){
		return keyType;
	}	
}

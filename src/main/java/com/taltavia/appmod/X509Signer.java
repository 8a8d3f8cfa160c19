package com.taltavia.appmod;

/**
 * Issuer and subject strings of a signing certificate. The no-argument constructor leaves both
 * null.
 */
public class X509Signer
	extends
		AppSigner
	{
	
	/** X509 Certificate signer's issuer field */
	private String issuer;
	
	/** X509 Certificate signer's subject field */
	private String subject;
	
	public X509Signer() {
		super();
	}

	public X509Signer(String issuer, String subject)
		{
		this.issuer = issuer;
		this.subject = subject;
		}

	/**
	Getter for issuer field
	@return issuer
	*/
	public java.lang.String getIssuer() {
		return issuer;
	}
	
	/**
	Setter for issuer field
	@param aIssuer
	*/
	public void setIssuer(java.lang.String aIssuer) {
		issuer = aIssuer;
	}

	/**
	Getter for subject field
	@return subject
	*/
	public java.lang.String getSubject() {
		return subject;
	}
	
	/**
	Setter for subject field
	@param aSubject
	*/
	public void setSubject(java.lang.String aSubject) {
		subject = aSubject;
	}

	public String toString()
		{
		return
			"X509Signer(" +
				"issuer=" +
				issuer +
				", subject=" +
				subject + ")";
		}
		
	}

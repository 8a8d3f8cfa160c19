package com.taltavia.appmod;

/**
 * Identity, licence and certificate data of one user.
 */
public class Subject
	{
	
	private int userID = 0;
	private String applicationUserID = null;
	private String license = null;
	private boolean isCA;
	private String reserv1 = null;
	private int certID;

	private AppCertificate certificate;
		
	public Subject(
		int userID,
		String applicationUserID,
		String license,
		boolean isCA,
		AppCertificate cert)		
		{
		// A null license is stored as "local".
		this.userID = userID;
		this.applicationUserID = applicationUserID;
		//local value by default
		this.license = (license == null ? "local" : license);
		this.isCA = isCA;
		// certID is copied from cert here, so cert must not be null.
		this.certID = cert.getCertID();
		this.certificate = cert;
		}
	
    public String toString()
    	{
    	return
    		"userID=" + userID + 
    		", applicationUserID=" + applicationUserID +
    		", license=" + license + 
    		", isCA=" + isCA + 
    		", certID=" + certID; 
    	}
	
	//getters and setters

	/**
	@return userID of user, holder of private key (certificate) or <b>0</b> by default
	*/
public int getUserID() {
	return userID;
}
	/**
	Sets userID field
	@param  aUserID  Subject userID
	*/
	public void setUserID(int aUserID) {
	userID = aUserID;
	}

	/**
	@return applicationUserID field
	*/
public java.lang.String getApplicationUserID() {
	return applicationUserID;
}
	/**
	Sets applicationUserID field
	@param  aApplicationUserID
	*/
public void setApplicationUserID(java.lang.String aApplicationUserID) {
	applicationUserID = aApplicationUserID;
}
	/**
	@return license field
	*/
public java.lang.String getLicense() {
	return license;
}

	/**
	@return isCA field
	*/
public boolean getIsCA() {
	return isCA;
}
	
	/**
	@return certID field
	*/
public int getCertID() {
	return certID;
}

	/**
	Возвращает фактический сертификат Subject'а.
	@return сертификат Subject'а 
	*/
public AppCertificate getCertificate()
	{
	return certificate;
	}
}

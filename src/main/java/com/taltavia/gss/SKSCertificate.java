package com.taltavia.gss;

import com.taltavia.tools.Syslog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;

/**
 * This class implements an SKS certificate backed by an IDUPHandle.<br>
 * <p>
 **/
public class SKSCertificate extends Certificate {

    private byte[] cert = null;

    private IDUPHandle idupHandle;

    private String issuer = null;

    private String subject = null;

    private String serialNumber = null;

    private Date validFrom = null;

    private Date validTo = null;

    private String version = null;

    /**
     * Creates a certificate of the specified type.
     *
     * @param type the standard name of the certificate type.
     */
    protected SKSCertificate(String type) {
	super(type);
        Syslog.dbg(10, "SKSCertificate::SKSCertificate <- " + type + ":");
    }

    /**
     * Returns the encoded form of this SKS certificate as a sequence of bytes.
     *
     *  @return encoded form of this SKS certificate
     */
    public byte[] getEncoded() {
        Syslog.dbg(10, "SKSCertificate::getEncoded:");
                return this.idupHandle.getEncoded();
    }

    /**
     * Returns a string representation of this SKS certificate.
     *
     *  @return a string representation of this SKS certificate
     */
    public String toString() {
        Syslog.dbg(10, "SKSCertificate::toString:");
	return "SKSCertificate:" + cert;
    }

    /**
     * Not implemented; always throws a CertificateException.
     *
     * @param key the PublicKey (i.e. the IDUPHandle) used to carry
     * out the verification.
     *
     * @exception CertificateException always.
     * @exception NoSuchAlgorithmException on unsupported signature algorithms.
     * @exception InvalidKeyException on incorrect key.
     * @exception NoSuchProviderException if there's no default provider.
     * @exception SignatureException on signature errors.
     */
    public void verify(PublicKey key) throws CertificateException,
        NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException {
        Syslog.dbg(10, "SKSCertificate::verify <- publicKey=" + key + ":");
        throw new CertificateException("Not implemented yet.");
    }

    /**
     * Not implemented; always throws a CertificateException.
     *
     * @param key the IDUPHandle used to carry
     * out the verification.
     * @param sigProvider the name of the provider.
     *
     * @exception CertificateException always.
     * @exception NoSuchAlgorithmException on unsupported signature algorithms.
     * @exception InvalidKeyException on incorrect key.
     * @exception NoSuchProviderException on no provider.
     * @exception SignatureException on signature errors.
     */
    public void verify(PublicKey key, String sigProvider)
      throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        Syslog.dbg(10, "SKSCertificate::verify <- publicKey=" + key
           + ", provider=" + sigProvider + ":");
        throw new CertificateException("Not implemented yet.");
    }

    /**
     * Returns the public key associated with this SKS certificate.
     * @return the public key
     */
    public PublicKey getPublicKey() {
      Syslog.dbg(10, "SKSCertificate::getPublicKey:");
      return this.idupHandle;
    }

    /**
     * Sets the IDUPHandle associated with this certificate.
     * @param idup IDUPHandle of this certificate
     */
    public void setIdupHandle(IDUPHandle idup)
    {
        idupHandle = idup;
    }

    public String getIssuer()
    {
        if (idupHandle == null)
            return null;
        else
            return idupHandle.issuer;
    }

    public String getSubject()
    {
        if (idupHandle == null)
            return null;
        else
            return idupHandle.signer;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    public Date getValidTo()
    {
        return validTo;
    }

    public String getVersion()
    {
        if (idupHandle == null)
            return "0";
        else
            return "" + idupHandle.version;
    }
}

package com.taltavia.gss;

import com.taltavia.tools.Syslog;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * All update data is buffered in memory and passed to native code in one call. Keys and parameters
 * must be IDUPHandle objects, and any other type fails with ClassCastException.
 */
public final class SKSSignature extends Signature
{
    private ByteArrayOutputStream	buf = new ByteArrayOutputStream();
    private	SKSLib			sksLib = null;
    private	IDUPHandle		idupHandle;

    //!
    //! Destructor.
    //!
    protected void finalize()
	throws Throwable
    {
	// Gives up this object's use of the shared SKSLib.
	if ( sksLib != null )
	    sksLib.terminate( idupHandle );

	super.finalize();
    }

    /**
     * Initializes this object for verification.  If this method is called
     * again with a different argument, it negates the effect
     * of this call.
     *
     * @param publicKey the public key of the identity whose signature is
     * going to be verified.
     *
     * @exception InvalidKeyException if the key is improperly
     * encoded, parameters are missing, and so on.
     */
    protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
    {
	Syslog.dbg(10,"SKSSignature::engineInitVerify <- public key ="+publicKey+":");
	if ( publicKey == null )
	    throw new InvalidKeyException("Null key");

	// The handle is replaced on every init. getInstance, which fills the session fields into a
	// handle, runs only on the first init of this object.
	idupHandle = (IDUPHandle)publicKey;

	if ( sksLib == null )
	{
	    sksLib = SKSLib.getInstance((IDUPHandle)publicKey);
	    if (sksLib == null) {
		throw new InvalidKeyException("Can't init SKSlib");
	    }
	}

	// A new buffer drops any data left from an earlier operation.
	buf = new ByteArrayOutputStream();
	sksLib.initVerify((IDUPHandle)publicKey);
    }

    /**
     Initializes this object for signing. If this method is called
     again with a different argument, it negates the effect
     of this call.

     @param privateKey the private key of the identity whose signature
     will be generated.

     @exception InvalidKeyException if the key is improperly
     encoded, parameters are missing, and so on.
     */
    protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
    {
	Syslog.dbg(10,"SKSSignature::engineInitSign <- private key ="+privateKey+":");
	if ( privateKey == null )
	    throw new InvalidKeyException("Null key");

	idupHandle = (IDUPHandle)privateKey;

	if ( sksLib == null )
	{
	    sksLib = SKSLib.getInstance((IDUPHandle)privateKey);
	    if (sksLib == null) {
		throw new InvalidKeyException("Can't init SKSlib");
	    }
	}

	// A new buffer drops any data left from an earlier operation.
	buf = new ByteArrayOutputStream();

	sksLib.initSign((IDUPHandle)privateKey);
    }

    /**
     * Updates the data to be signed or verified
     * using the specified byte.
     *
     * @param b the byte to use for the update.
     */
    protected void engineUpdate(byte b)
    throws SignatureException
    {
	Syslog.dbg(10,"SKSSignature::engineUpdate:");
	buf.write(b);
    }

    /**
     * Updates the data to be signed or verified, using the
     * specified array of bytes, starting at the specified offset.
     *
     * @param b the array of bytes
     * @param off the offset to start from in the array of bytes
     * @param len the number of bytes to use, starting at offset
     *
     * @exception SignatureException if <code>b</code> is null.
     */
    protected void engineUpdate(	byte[]	b,
					int	off,
					int	len
			       )
    throws SignatureException
    {
	Syslog.dbg(10,"SKSSignature::engineUpdate "+b.length+
				" byte(s) <- "+new String(b,off,len)+":");

	if ( b == null )
	    throw new SignatureException("Invalid data to update");

	buf.write( b, off, len );
    }

    /**
     * Returns the signature bytes of all the data
     * updated.
     *
     * @return the signature bytes of the signing operation's result.
     *
     * @exception	SignatureException if the native signing fails.
     */
    protected byte[] engineSign()
    throws SignatureException
    {
	Syslog.dbg(10,"SKSSignature::engineSign:");
/////////////////////////////////////////////////////////////////
// Call native 'sign' method				//
/////////////////////////////////////////////////////////////////
	return sksLib.sign(idupHandle, buf.toByteArray());
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param sigBytes the signature bytes to be verified.
     *
     * @return true; an invalid signature raises SignatureException.
     *
     * @exception SignatureException if the signature does not verify.
     */
    protected boolean engineVerify(	byte[]	sigBytes )
    throws SignatureException
    {
	Syslog.dbg(10,"SKSSignature::engineVerify:");
/////////////////////////////////////////////////////////////////
// Call native 'verify' method				//
/////////////////////////////////////////////////////////////////
	sksLib.verify(	idupHandle,
			buf.toByteArray(),
			sigBytes,
			false
		     );
	// Always returns true. A failed check shows up only as a SignatureException, never as false.
	return true;
    }

    /**
     * Ignored; no string parameters are supported.
     *
     * @param param the string identifier of the parameter.
     *
     * @param value the parameter value.
     */
    protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException
    {
	Syslog.dbg(10,"SKSSignature::engineSetParameters:");
	// returns nothing
    }

    /**
     * Returns an empty byte array for any parameter.
     *
     * @param param the string name of the parameter.
     */
    protected Object engineGetParameter(String param)
    throws InvalidParameterException
    {
	Syslog.dbg(10,"SKSSignature::engineGetParameter:");

	// The same empty array comes back whatever the parameter name.
	return new byte[0];
    }

    //!
    //! Constructor.
    //!
    public SKSSignature()
    {
	// "MD5/SKS" is the algorithm name reported by getAlgorithm().
	super("MD5/SKS");

	Syslog.dbg(10,"SKSSignature::SKSSignature:");
    }

    //!
    //! Takes the IDUP handle from params and attaches the SKS library.
    //!
    protected void engineSetParameter(AlgorithmParameterSpec params)
	throws InvalidAlgorithmParameterException
    {
	// params must be an IDUPHandle. The library is attached only once per object.
	idupHandle = (IDUPHandle)params;

	Syslog.dbg(10,"SKSSignature::engineSetParameters <- "+idupHandle+":");
	if ( sksLib == null )
	{
	    try
	    {
		sksLib = SKSLib.getInstance(idupHandle);
	    }
	    catch ( InvalidKeyException e )
	    {
		Syslog.err("SKSSignature::engineSetParameter"+e);
		throw new InvalidAlgorithmParameterException("Can't init SKSLib.");
	    }
	}

	if (sksLib == null)
	{
	    throw new InvalidAlgorithmParameterException("Can't init SKSLib.");
	}
    }

    //!
    //! Verifies the signature ignoring the signing time.
    //!
    public boolean	idupVerify(		byte[]	sigBytes )
	throws SignatureException
    {
	Syslog.dbg(10,"SKSSignature::idupVerify:");

	// Requires a prior init or setParameter, because sksLib is set only there.
	sksLib.verify(	idupHandle,
			buf.toByteArray(),
			sigBytes,
			true
		     );
	return true;
    }
}

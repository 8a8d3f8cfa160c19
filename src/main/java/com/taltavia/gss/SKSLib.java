/*
 * Wraps the native library "appmod", loaded when the class is first used, behind one shared
 * instance. The first getInstance runs native init0 on the caller's handle and copies its hEnv,
 * hSKS and issuer into a private static handle. Every later call copies those three fields back
 * into its caller's handle and increments count, which terminate decrements. Callers run initSign
 * or initVerify, then sign or verify. Each native call returns 0 on success; any other code is
 * logged and raised as an exception.
 */
package com.taltavia.gss;

import com.taltavia.tools.Syslog;

import java.security.InvalidKeyException;
import java.security.SignatureException;

class SKSLib
{
	static
	{
		System.loadLibrary("appmod");
	}

	private static	 IDUPHandle	idup;
	private static int[]		lock = { 0 };
	private static int		count = 0;
	private static SKSLib	_instance = null;

	public static SKSLib getInstance( IDUPHandle id )
		throws InvalidKeyException
	{
		synchronized( lock )
		{
			if ( _instance == null )
			{
				if ( _instance == null )
					_instance = new SKSLib(id);
			}

			// Reached only after construction succeeded; a failing init0 throws out of the block
			// and leaves _instance null, so the next caller tries again.
			id.hEnv = idup.hEnv;
			id.hSKS = idup.hSKS;
			id.issuer = idup.issuer;

			count++;
		}

		return _instance;
	}

	private SKSLib( IDUPHandle id )
		throws java.security.InvalidKeyException
	{
		int	code = init0( id );

		if ( code	!= 0 )
		{
			Syslog.err("SKSLib::SKSLib:code="+code);
			throw new java.security.InvalidKeyException(
					"Can't initalize SKS");
		}

		idup = new IDUPHandle();
		idup.hEnv = id.hEnv;
		idup.hSKS = id.hSKS;
		idup.issuer = id.issuer;
	}

	public	static	String classVersion()
	{
		return "%R%.%L%.%S%, %G%";
	}

	private native int	init0( IDUPHandle ihnd );

	public synchronized int	terminate( IDUPHandle ihnd )
	{
		synchronized( lock )
		{
			count--;

			if ( count == 0 )
				;
		}

		return 0;
	}

	private native int	terminate0( IDUPHandle ihnd );

	public synchronized	void	initSign( IDUPHandle ihnd )
		throws java.security.InvalidKeyException
	{
		int	code = initSign0( ihnd );

		if ( code != 0 )
		{
			Syslog.err("SKSLib::initSign:code="+code);
			throw new java.security.InvalidKeyException(
					"Can't initalize signature operation");
		}

	}

	private native int	initSign0( IDUPHandle ihnd );

	public synchronized	byte[] sign(	IDUPHandle id
					, byte[] data
					) throws SignatureException
	{
		// sign0 receives both the data and the Opaque holder, and the signature is read back from
		// op.value after a zero return code.
		Opaque	op = new Opaque(data);

		int	code = sign0( id, data, op );

		if ( code != 0 )
		{
			Syslog.err("SKSLib::sign:code="+code);
			throw new SignatureException();
		}

		return op.value;
	}

	private native int sign0(	IDUPHandle id
					, byte[] in
					, Opaque op
					);

	public synchronized	void	initVerify( IDUPHandle ihnd )
		throws InvalidKeyException
	{
		int	code = initVerify0( ihnd );

		if ( code != 0 )
		{
			Syslog.err("SKSLib::initVerify:code="+code);
			throw new InvalidKeyException(
					"Can't initalize verify operation");
		}

	}

	private native int	initVerify0( IDUPHandle ihnd );

	public synchronized	void verify(	IDUPHandle	id
					, byte[]		data
					, byte[]		sig
					, boolean	ignoreSignTime
					)
		throws SignatureException
	{
		int	code = verify0( id, data, sig, ignoreSignTime );

		if ( code != 0 )
		{
			Syslog.err("SKSLib:verify:code="+code);
			throw new SignatureException("Invalid signature.");
		}
	}

	private native int	verify0(
			IDUPHandle	id,
			byte[]		data,
			byte[]		sig,
			boolean		ignoreSignTime
			);
}

/*
 * Acts as both private and public key, reporting algorithm and format "sks" and encoding as one
 * zero byte.
 */
package com.taltavia.gss;

public class SKSKey implements java.security.PrivateKey
				, java.security.PublicKey
{
	public String getAlgorithm()
	{
		return "sks";
	}

	public String getFormat()
	{
		return "sks";
	}

	public byte[] getEncoded()
	{
		return new byte[1];
	}
}

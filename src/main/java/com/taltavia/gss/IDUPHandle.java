package com.taltavia.gss;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The IDUPHandle class holds the attributes associated with
 * logging into and working with an SKS IDUP server.
 */
public class IDUPHandle implements AlgorithmParameterSpec, PublicKey, PrivateKey
{
    // Server related
    public String db_user = null;
    public String db_passwd = null;
    public String db_host = null;
    public String CAD = null;

    // Signer related
    public byte[] token = new byte[0];
    public String pin = null;
    public String passwd = null;

    // Transient items used to carry state

    public int hEnv;
    public int hSKS;

    // Signer details

    public String signer = null;
    public String issuer = null;
    public int version;
    public long signTime;

    public String getAlgorithm()
    {
        return "SKS";
    }


    public byte[] getEncoded()
    {
        return token;
    }


    public String getFormat()
    {
        return "SKS";
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("IDUPHandle: user=" + this.db_user
                    + ", host=" + this.db_host
                    + ", CAD=" + this.CAD);

        return sb.toString();
    }
}

package com.sun.net.ssl.internal.ssl;

import java.io.IOException;

/**
 * Stand-in for the old JSSE X500Name, gone from JDK 17: hands on to the JDK's
 * own X500Name, so that toString() gives a DN as X509Certificate.getIssuerDN()
 * prints it.
 */
public class X500Name
{
    private final sun.security.x509.X500Name name;

    public X500Name(String dn) throws IOException
    {
        name = new sun.security.x509.X500Name(dn);
    }

    public String toString()
    {
        return name.toString();
    }
}

/*
 * Defines a JCA security provider named FTC, version 1.0, that maps the MD5withSKS signature and
 * the SKS certificate factory to their implementing classes and registers lowercase and alternate
 * alias names for both.
 */
package com.taltavia.gss;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Defines the FTC security provider for SKS signatures and certificates.
 */
public final class Ftc extends Provider
{
    private static final String
        INFO = "FTC (SKS key/parameter generation; SKS signing; MD5 "
            + "digests; SecureRandom; SKS keystore)";


    public Ftc()
    {
        super("FTC", 1.0, INFO);

        AccessController.doPrivileged(
            new PrivilegedAction()
            {
                public Object run()
                {
                    put("Signature.MD5withSKS", "com.taltavia.gss.SKSSignature");
                    // These aliases let getInstance resolve SKS, sks and MD5/SKS to MD5withSKS.
                    put("Alg.Alias.Signature.SKS", "MD5withSKS");
                    put("Alg.Alias.Signature.sks", "MD5withSKS");
                    put("Alg.Alias.Signature.MD5/SKS", "MD5withSKS");
                    put("CertificateFactory.SKS", "com.taltavia.gss.SKSFactory");
                    put("Alg.Alias.CertificateFactory.SKS", "SKS");
                    put("Alg.Alias.CertificateFactory.sks", "SKS");
                    // Entries with a space after the service name are attributes of that service,
                    // not services themselves.
                    put("Signature.MD5withSKS KeySize", "1024");
                    put("Signature.MD5withSKS ImplementedIn", "Software");
                    put("CertificateFactory.SKS ImplementedIn", "Software");

                    return null;
                }
            }
        );
    }
}

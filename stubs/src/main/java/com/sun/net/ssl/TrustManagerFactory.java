/*
 * Wraps a javax.net.ssl.TrustManagerFactory; each manager it returns casts the wrapped one to
 * X509TrustManager and answers isClientTrusted through checkClientTrusted, giving false on
 * CertificateException.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the old JSSE factory, gone from JDK 17: hands the work on to
 * javax.net.ssl.TrustManagerFactory.
 */
public class TrustManagerFactory
{
    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory)
    {
        this.factory = factory;
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks) throws KeyStoreException
    {
        factory.init(ks);
    }

    public TrustManager[] getTrustManagers()
    {
        javax.net.ssl.TrustManager[] tms = factory.getTrustManagers();
        TrustManager[] answer = new TrustManager[tms.length];
        for (int i = 0; i < tms.length; i++)
        {
            final javax.net.ssl.X509TrustManager tm = (javax.net.ssl.X509TrustManager) tms[i];
            answer[i] = new X509TrustManager()
            {
                public boolean isClientTrusted(X509Certificate[] chain)
                {
                    try
                    {
                        tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
                        return true;
                    }
                    catch (CertificateException e)
                    {
                        return false;
                    }
                }
            };
        }
        return answer;
    }
}

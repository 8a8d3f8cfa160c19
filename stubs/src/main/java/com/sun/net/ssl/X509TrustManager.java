package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the old JSSE interface, gone from JDK 17: answers whether a
 * client's chain is trusted.
 */
public interface X509TrustManager extends TrustManager
{
    boolean isClientTrusted(X509Certificate[] chain);
}

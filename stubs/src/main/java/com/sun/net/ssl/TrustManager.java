package com.sun.net.ssl;

/**
 * Stand-in for the old JSSE interface, gone from JDK 17: a trust manager.
 */
public interface TrustManager
{
}

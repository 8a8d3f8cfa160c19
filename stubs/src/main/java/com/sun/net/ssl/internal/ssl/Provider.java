package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class, gone from JDK 17. JDK 17 has JSSE
 * built in as provider "SunJSSE"; this one carries that name, so adding it
 * changes nothing.
 */
public final class Provider extends java.security.Provider
{
    public Provider()
    {
        super("SunJSSE", "17", "stand-in: the JDK's own SunJSSE does the work");
    }
}

/*
 * Keeps a single lazily created ObjectCache of AppCertificate objects, sized from configuration.
 * Callers put certificates and read them back with a key made by joining four certificate fields.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import org.apache.log4j.Category;

public class CertificateCache extends ObjectCache {
    private static Category syslog = Category.getInstance(CertificateCache.class);
    private static CertificateCache instance = null;
    private static Object lock = new Object();

    private CertificateCache(int cacheSize) {
        super(cacheSize);        
    }

    public static CertificateCache getInstance(){
        if (instance == null){
            synchronized (lock){
                if (instance == null){
                    int certCacheSize;
                    try {
                        // Both a missing property and an unparsable value end up at 50: the
                        // missing one through the default string, the unparsable one through the
                        // catch below.
                        certCacheSize = (Integer.valueOf(Cfg.getProperty("certificateCacheSize", "50"))).intValue();
                        syslog.debug("::CertificateCache: init certCacheSize = " + certCacheSize);
                    } catch (Exception e) {
                        syslog.warn("::CertificateCache:can't init certCacheSize, default will be used");
                        certCacheSize = 50;
                    }
                    // Creation runs inside the lock and is checked again there, so threads racing
                    // past the first null check still build only one cache.
                    instance = new CertificateCache(certCacheSize);
                }
            }
        }
        return instance;
    }

    /**
     * The key must be built exactly as in put(); for example subject "A", issuer "B", serial 1 and
     * version 3 give "AB13".
     */
    public AppCertificate get(String key){
        return (AppCertificate) super.get(key);
    }

    public void put(AppCertificate appCert){
        // Fields are joined with no separator, so different field values that join into the same
        // text share one key, and the later put replaces the earlier entry.
        String key = appCert.getSubjectName() + 
                     appCert.getIssuerName() +
                     appCert.getSerialNumber() +
                     appCert.getVersion();
        super.put(key, appCert);
    }
}

/*
 * Runnable that loops forever looking up one fixed certificate in the shared CertificateCache. The
 * key is built from the certificate's subject, issuer, serial number and version. On a miss the
 * certificate is put into the cache, and each hit or miss is logged together with the mark. That
 * lets several instances on separate threads be told apart in the log while they work on the same
 * cache.
 */
package com.taltavia.appmod.test;

import com.taltavia.appmod.AppCertificate;
import com.taltavia.appmod.CertificateCache;

import java.util.Date;

import org.apache.log4j.Category;

public class ThreadTest implements Runnable{

    private static Category syslog = Category.getInstance(AppConnectorTest.class.getName());
    private AppCertificate appCert = null;
    private String mark = null;

    public ThreadTest( String subject, String serial, String issuer, String mark)
    {
        // Only the subject, serial and issuer come from the arguments. The version is fixed at 10,
        // and the dates are set to the moment of construction.
        appCert = new AppCertificate(10, "", serial, new Date(), new Date(), subject, issuer, "", "", "", new Date(), "");
        this.mark = mark;
    }

    public void run() {
        while(true) {
            CertificateCache cc = CertificateCache.getInstance();
            // The parts are concatenated without separators. For example, subject "S", issuer "I",
            // serial "7" and version 10 give the key "SI710".
            String key = appCert.getSubjectName()+appCert.getIssuerName()+appCert.getSerialNumber()+appCert.getVersion();
            AppCertificate appC = cc.get(key);
            if (appC == null) {
                syslog.debug(":run markName = "+mark+" appC not Found.");
                cc.put( key, appCert );
                // After a put, the loop looks the certificate up again at once. Nothing in the
                // loop pauses, so it runs continuously.
                continue;
            }
            syslog.debug(":run "+mark+" appC found.");
        }

    }
}

/*
 * Registers the FTC provider, builds an SKS CRL from standard input through the SKS certificate
 * factory, prints it, updates it ten times, then waits ten seconds and exits.
 */
package com.taltavia.gss;

import com.taltavia.tools.Syslog;

import java.security.cert.CertificateFactory;

/**
 * Driver program for testing the SKS CRL.
 */
public class Main 
{
    public static void main(String[] args) throws Exception
    {
	Syslog.setLevel(20);
        java.security.Security.addProvider(new Ftc());
        CertificateFactory cf = CertificateFactory.getInstance("SKS");
        SKSCRL crl = (SKSCRL)cf.generateCRL(System.in);
	System.out.println("CRL==" + crl);
	for (int i=0; i<10; i++) {
		crl.update();
	}
	System.out.println("--> DONE.");
	Thread.sleep(10000);
        System.exit(0);
    }
}

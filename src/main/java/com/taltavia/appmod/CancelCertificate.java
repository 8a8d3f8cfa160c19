/*
 * Command-line entry point that passes a certificate file name to ObjectMgr.cancelCertificate; it
 * exits -1 without an argument, otherwise exits 0.
 */
package com.taltavia.appmod;

public class CancelCertificate {
    public CancelCertificate() {
    }

    public static void main(String[] arg) {
	if (arg.length < 1) {
	    System.out.println("Usage: java CancelCertificate <file_name_with_X.509_certificate>");
	    System.exit(-1);
	}
	
	try {
	    new ObjectMgr().cancelCertificate(arg[0]);
	} catch (Exception ex) {
	    // A failed cancellation is only printed here, so the process still reaches exit code 0
	    // below.
	    System.err.println("Can't cancel certificate:" + ex);
	}

	System.exit(0);
    }
}

/*
 * Fetches a revocation list for the CA named by caDN.1 through Retriever, checks its signature and
 * writes each entry to the DBAccess store. run() sets up the shared Retriever and DBAccess, then
 * calls update on an SKSCRL object every caCRLSleep seconds. main sets up logging and the Ftc
 * provider, then runs makeCRL once.
 */
package com.taltavia.appmod;

import com.taltavia.gss.SKSCRL;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.LogStream;
import com.taltavia.tools.Syslog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.log4j.Category;

public class CRLRetriever extends Thread {
	static Class crlRetrieverClass;

	private static Category syslog = Category.getInstance(
				((crlRetrieverClass == null) ? crlRetrieverClass = loadClass("com.taltavia.appmod.CRLRetriever") : crlRetrieverClass).getName());
	/**
	 * Signature of the last list makeCRL saw; a list whose signature equals it is skipped.
	 */
	private byte[] lastSignature;
	private static Retriever retriever = null;
	private static DBAccess db = null;

	public synchronized void run() {
		int timeout = 60;
		try {
			timeout = Integer.parseInt(Cfg.getProperty("caCRLSleep", "60"));
		} catch (NumberFormatException e) {}
		// Turns seconds into milliseconds, so 60 becomes 60000; a caCRLSleep of 0 ends the thread,
		// and a value that is not a number falls back to 60.
		timeout *= 1000;
		if (timeout == 0) {
			return;
		}
		try {
			if (retriever == null)
				retriever = new Retriever();
			if (db == null) {
				String className = Cfg.getProperty("persMgr", "com.taltavia.appmod.OraPooledDBAccessMgr");
				db = (DBAccess)Class.forName(className).newInstance();
			}
		}
		catch (Exception e) {
			syslog.error("run:Can't init:" + e, e);
			System.exit(-1);
		}
		SKSCRL crl = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("SKS");
			crl = (SKSCRL)cf.generateCRL(new ByteArrayInputStream(new byte[1]));
		}
		catch (Exception e) {
			syslog.error("run:" + e, e);
			System.exit(-1);
		}
		while (true) {
			try {
				// Waits on this thread's own monitor, which is held because run is synchronized.
				// Errors are logged without stopping the loop.
				this.wait(timeout);
				crl.update();
			} catch (InterruptedException e) {
			} catch (Throwable e) {
				syslog.error("run:" + e, e);
			}
		}
	}

	public void makeCRL() {
		syslog.debug("makeCRL: <-.");
		Hashtable tbl = retriever.getCRL(Cfg.getProperty("caDN.1"));
		if (tbl.size() == 0)
			return;
		byte[] signature = (byte[])tbl.get("crlsignature");
		// lastSignature is set before the checks below, so a rejected list is not checked again
		// until its signature changes.
		if (isByteArrayEqual(lastSignature, signature))
			return;
		lastSignature = signature;
		String[] crl = (String[])tbl.get("certificaterevocationlist");
		if (signature == null && crl == null) {
			return;
		}
		else if ((signature == null && crl != null) || (signature != null && crl == null)) {
			syslog.fatal("makeCRL: SECURITY ALERT !!! Invalid CRL.");
			return;
		}
		try {
			// The signed data is the bytes of all entries joined with no separator, in the
			// platform default charset.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i=0;i<crl.length;i++) {
				if (syslog.isDebugEnabled())
					syslog.debug("makeCRL:got ->"+crl[i]);
				byte[] buf = crl[i].getBytes();
				baos.write(buf, 0, buf.length);
			}
			baos.close();
			syslog.debug("makeCRL:SKS");
			Signature sig = Signature.getInstance("SKS", "FTC");
			CertificateFactory certFactory = CertificateFactory.getInstance("SKS");
			Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(new byte[1]));
			PublicKey pubKey = cert.getPublicKey();
			sig.initVerify(pubKey);
			sig.update(baos.toByteArray());
			if (!sig.verify(signature)) {
				syslog.fatal("makeCRL: SECURITY ALERT !!! Invalid CRL signature.");
				return;
			}
			syslog.debug("makeCRL:CRL signature is OK.");
			// Each entry: "<owner length> <owner> <version>"
			for (int i=0;i<crl.length;i++) {
				int dn = crl[i].indexOf(" ");
				try {
					int len = Integer.parseInt(crl[i].substring(0,dn));
					String owner = crl[i].substring(dn+1,dn+1+len);
					String version = crl[i].substring((dn+1+len+1)).trim();
					db.putCRLEntry(owner, Cfg.getProperty("caDN.1").trim(), null, version);
				} catch (NumberFormatException e) {
					syslog.error("makeCRL: SECURITY ALERT !!! Bad data format:"+crl[i]);
				} catch (SQLException e) {
					syslog.error("makeCRL: SECURITY ALERT !!! Can't update CRL" + e);
				}
			}
		} catch (GeneralSecurityException e) {
			syslog.fatal("makeCRL: SECURITY ALERT !!! "+e);
		} catch (IOException e) {
			syslog.fatal("makeCRL: SECURITY ALERT !!! "+e);
		}
	}

	public static void main(String[] arg) throws Exception {
		System.setErr(new LogStream("CRLRet.log"));
		java.security.Security.addProvider(new com.taltavia.gss.Ftc());
		Syslog.setLevel(Integer.parseInt(System.getProperty("DEBUG", Cfg.getProperty("DEBUG", "0"))));
		try {
			if (retriever == null)
				retriever = new Retriever();
			if (db == null) {
				String className = Cfg.getProperty("persMgr", "com.taltavia.appmod.OraPooledDBAccessMgr");
				db = (DBAccess)Class.forName(className).newInstance();
			}
		}
		catch (Exception e) {
			syslog.error("run:Can't init: " + e);
			System.exit(-1);
		}
		(new CRLRetriever()).makeCRL();
	}

	/**
	 * Two nulls count as equal and a single null as unequal; otherwise the lengths and every byte
	 * must match.
	 */
	private boolean isByteArrayEqual(byte[] a, byte[] b) {
		if (a == null && b == null)
			return true;
		else if ((a == null && b != null) || (a != null && b == null))
			return false;
		else if (a.length != b.length)
			return false;
		for (int i=0;i<a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	// Resolves a class literal by name, as older compilers did
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

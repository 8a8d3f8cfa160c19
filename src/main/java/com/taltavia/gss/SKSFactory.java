package com.taltavia.gss;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

/**
 * The input streams are ignored. Certificates are built from configuration, and the CRL is one
 * object shared by the process.
 */
public class SKSFactory extends CertificateFactorySpi
{
	private static int[]		lock = { 0 };
	private static SKSCRL		crl;

	//!
	//! Generates an SKSCertificate object whose IDUP handle is
	//! filled from the configuration.
	//! \param   inStream  not read
	//! \return  SKSCertificate object with the IDUP handle set
	//! \exception CertificateException  thrown when a required
	//!            configuration value is missing.
	//!
	public Certificate	engineGenerateCertificate(
					InputStream	inStream)
		throws CertificateException
	{
		Syslog.dbg(10,"SKSFactory::engineGenerateCertificate:");
		// The IDUP handle is attached only after all six configuration values are found.
		Certificate	cert = new SKSCertificate("SKS");

		IDUPHandle id = new IDUPHandle();

		id.db_user = Cfg.getProperty("ldapUser");
		id.db_passwd = Cfg.getProperty("ldapPassword");
		// ldapURL and caDN.1 are joined with no separator; either one missing leaves db_host null.
		if ( Cfg.getProperty("ldapURL") != null && Cfg.getProperty("caDN.1") != null )
			id.db_host = Cfg.getProperty("ldapURL") + Cfg.getProperty("caDN.1");
		id.pin = Cfg.getProperty("sksPin");
		id.passwd = Cfg.getProperty("sksPassword");
		id.CAD = Cfg.getProperty("sksCAD");

		if (	id.db_user == null
		     || id.db_passwd == null
		     || id.db_host == null
		     || id.pin == null
		     || id.passwd == null
		     || id.CAD == null
		   )
		{
			Syslog.dbg(10,"SKSFactory::engineGenerateCertificate:Emply ldapUser|ldapPassword|ldapURL|sksPin|sksPassword|sksCAD");
			throw new CertificateException("Can't initialize IDUP handle.");
		}

		((SKSCertificate)cert).setIdupHandle(id);

		return cert;
	}

	//!
	//! Not implemented !!!
	//!
	public Collection	engineGenerateCertificates(
					InputStream	inStream)
		throws CertificateException
	{
		Syslog.dbg(10,"SKSFactory::engineGenerateCertificates:");

		throw new CertificateException("Not implemented yet.");
	}

	//!
	//! Returns the shared SKSCRL object, creating it on first use.
	//! inStream is not read.
	//!
	public CRL		engineGenerateCRL(
					InputStream	inStream)
		throws CRLException
	{
		Syslog.dbg(10,"SKSFactory::engineGenerateCRL:");

		// This check skips the lock once the CRL exists. The second check under the lock keeps
		// racing first callers from building two SKSCRL objects.
		if ( crl != null )
			return crl;

		synchronized( lock )
		{
			if ( crl == null )
			{
				crl = new SKSCRL();
			}
		}

		return crl;
	}

	//!
	//! Not implemented !!!
	//!
	public Collection	engineGenerateCRLs(
					InputStream	inStream)
		throws CRLException
	{
		Syslog.dbg(10,"SKSFactory::engineGenerateCRLs:");

		throw new CRLException("Not implemented yet.");
	}
}

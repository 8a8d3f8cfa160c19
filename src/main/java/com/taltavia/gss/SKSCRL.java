package com.taltavia.gss;

import com.taltavia.appmod.AppCertificate;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements an SKS CRL backed by a database.<br>
 */
public class SKSCRL extends CRL {
    /** SKS data access object. */
    private SKSDAO db;

    /** Signature of the last CRL stored */
    private byte[] lastSignature;

    /**
     * Returns a string representation of this CRL
     *
     * @return a string representation of this CRL, or null on database errors
     */
    @Override()
    public String toString() {
        Enumeration rows;
        StringBuffer buf = new StringBuffer();

        try {
            rows = db.findAll();

            while (rows.hasMoreElements()) {
                String[] row = (String [])rows.nextElement();

                buf.append("subject=" + row[0])
                        .append(", issuer=" + row[1])
                        .append(", #=" + row[2])
                        .append(" vers=" + row[3])
                        .append("\n");
            }
        } catch (SQLException e) {
            Syslog.err("SKSCRL::toString:" + e);

            return null;
        }

        return buf.toString();
    }

    /**
     * Check whether the given certificate is on this CRL. <p>
     * Certificates other than SKS certificates, and database errors,
     * count as revoked.
     *
     * @param cert the certificate to check for
     * @return true if the given certificate is on this CRL
     */
    @Override()
    public boolean isRevoked(Certificate cert) {
        try {
            if (cert instanceof SKSCertificate) {
                return db.isCRLEntry(
                        ((SKSCertificate) cert).getSubject(),
                        ((SKSCertificate) cert).getIssuer(),
                        ((SKSCertificate) cert).getSerialNumber(),
                        ((SKSCertificate) cert).getVersion());
            }
        } catch (SQLException e) {
            Syslog.err("SKSCRL::isRevoked:" + e);
        }

        return true;
    }

    /**
     * Does nothing; the CRL signature is checked in {@link #update()}.
     *
     * @param key the PublicKey used to carry out the verification.
     *
     * @exception GeneralSecurityException on verification errors.
     */
    public void verify(PublicKey key) throws GeneralSecurityException {
    }

    public SKSCRL() throws CRLException {
        super("SKS");

        try {
            db = new SKSDAO();
            update();
        } catch (GeneralSecurityException e) {
            Syslog.err("SKSCRL::SKSCRL: SECURITY ALERT !!! " + e);

            throw new CRLException(e.getMessage());
        } catch (Exception e) {
            throw new CRLException(e.getMessage());
        }
    }

    /**
     * Update the CRL database by obtaining the CRL from the server
     * and verifying its signature.
     *
     * @exception GeneralSecurityException on verification errors.
     * @exception SQLException On SQL database errors
     * @exception IOException On I/O errors
     */
    public void update() throws GeneralSecurityException, SQLException,
        IOException {
        Hashtable tbl = SKSRetriever.getCRL(Cfg.getProperty("caDN.1"));

        if (tbl.size() == 0) {
            // NO CRL yet
            return;
        }

        byte[] signature;
        signature = ((byte [])tbl.get("crlsignature"));

        if (isByteArrayEqual(lastSignature, signature)) {
            // Signature is the same as last one. Ignore.
            return;
        }

        String[] crl;
        crl = ((String [])tbl.get("certificaterevocationlist"));

        if ((signature == null) && (crl == null)) {
            return;
        }

        if (((signature == null) && (crl != null))
                || ((signature != null) && (crl == null))) {
            // Wrong or corrupted CRL
            Syslog.err("SKSCRL::update: SECURITY ALERT !!! Invalid CRL.");

            return;
        }

        // Signature is different. Verify and add to db.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 0; i < crl.length; i++) {
            byte[] buf = crl[i].getBytes();
            baos.write(buf, 0, buf.length);
        }

        baos.close();

        Signature sig = Signature.getInstance("SKS", "FTC");
        CertificateFactory certFactory = CertificateFactory.getInstance("SKS");
        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(new byte[1]));
        PublicKey pubKey = cert.getPublicKey();

        sig.initVerify(pubKey);
        sig.update(baos.toByteArray());
        ((SKSSignature) sig).idupVerify(signature);
        Syslog.dbg(5, "SKSCRL::update:Signature is OK.");

        db.putCRLEntries(crl);
        lastSignature = signature;
    }

    /**
     * Returns true if the given two arrays are equal. Either
     * array can be null.
     *
     * @param a byte array#1
     * @param b byte array#2
     *
     * @return true if both are null or have equal contents, false otherwise
     */
    private static boolean isByteArrayEqual(byte[] a, byte[] b) {
        if ((a == null) && (b == null)) {
            return true;
        }

        if (((a == null) && (b != null)) || ((a != null) && (b == null))) {
            return false;
        }

        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check whether the given certificate is on this CRL. <p>
     * Database errors count as revoked.
     *
     * @param cert the certificate to check for
     * @return true if the given certificate is on this CRL
     */
    public boolean isRevoked(AppCertificate cert) {
        try {
            return db.isCRLEntry(
                cert.getSubjectName(),
                cert.getIssuerName(),
                cert.getSerialNumber(),
                cert.getVersion());
        } catch (SQLException e) {
            Syslog.err("SKSCRL::isRevoked:" + e);
        }

        return true;
    }
}

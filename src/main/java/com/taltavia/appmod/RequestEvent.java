/*
 * Builds a request event from an auxiliary document id, DOM objects, attachments and certificates,
 * turning each certificate into a signer record in the inherited signers list.
 */
package com.taltavia.appmod;

import com.taltavia.gss.SKSCertificate;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class RequestEvent extends AppExtEvent {

  protected String action = "request";

  public RequestEvent(
    String auxDocId,
    Collection objs,
    Collection certs,
    Collection attaches) {
    this.auxDocId = auxDocId;
    this.dOMObjects = objs;
    this.fileAttaches = attaches;
    // A null certs leaves signers as inherited; otherwise signers gets a new Vector, which stays
    // empty for an empty collection.
    if (certs != null) {
      Iterator it = null;
      signers = new Vector();
      for (it = certs.iterator(); it.hasNext();) {
        String[] signer = new String[2];
        Certificate cert = (Certificate) it.next();
        // X.509 certificates yield issuer and subject DN strings, SKS ones their subject and
        // version; any other type throws IllegalArgumentException.
        if (cert instanceof X509Certificate) {
          signers.add(
            new X509Signer(
              "" + ((X509Certificate) cert).getIssuerDN(),
              "" + ((X509Certificate) cert).getSubjectDN()));
        } else if (cert instanceof SKSCertificate) {
          signers.add(
            new SKSSigner(
              (((SKSCertificate) cert).getSubject()),
              (((SKSCertificate) cert).getVersion())));
        } else {
          throw new IllegalArgumentException(
            "::RequestEvent:Invalid certificate type:" + cert);
        }
      }
    }
  }

  public RequestEvent() {}
}

/*
 * Signs a DOM element and writes the XML signature to a Writer. sign picks the signature method
 * and key-info generator from the certificate type, then references the element and a freshly
 * built timestamp block. signDetached, through signDetached1, instead puts the element and any
 * files listed in an ExtInf into a Manifest. Files with a non-empty original name are
 * zlib-compressed, uploaded with FilePoster to the URL in config property TRNMOD, and referenced
 * under the URI the server returns. Both paths use the same canonicalizer URI, an MD5 digest URI
 * and an IDGenerator with base "Res" for reference IDs.
 */
package com.taltavia.appmod;

import com.taltavia.gss.SKSCertificate;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.ExtInf;
import com.taltavia.xml.dsig.KeyInfoGenerator;
import com.taltavia.xml.dsig.KeyInfoGeneratorSKS;
import com.taltavia.xml.dsig.KeyInfoGeneratorX509;
import com.taltavia.xml.dsig.Manifest;
import com.taltavia.xml.dsig.ObjectReference;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.XMLSignature;
import com.taltavia.xml.dsig.XSignature;
import com.taltavia.xml.dsig.transform.Zlib;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
* Use this class as a parent for EDI application class.
* Offers functionality to handle incoming EDI messages
* and to sign EDI messages.
*/
public class EDIMgr implements AppConstants
{
    /**
     * Shared logger for all methods. The full element is serialized for logging only when debug is
     * enabled.
     */
    private static Category syslog = Category.getInstance(EDIMgr.class.getName());

    /**
     * Suffix added to an attachment's local path to name its temporary compressed copy, which is
     * deleted after upload.
     */
    public static final String zipExtension = ".z";

    /**
     * Static, so any value assigned here is shared by every instance and subclass.
     */
    protected static AppCertificate localCertificate = null;

    public EDIMgr() {}

    /**
    * Sample implementation of handle() method.
    * Override this method in extended class.
    */

    public void handle(InputStream is, OutputStream os) throws IOException {}

    /**
    * Build a Code node with error code and optional description.
    */

    protected static Element makeCodeNode(Document doc, int errno, String msg)
    {
        // Builds <Code><errCode>n</errCode></Code>, plus an <errDesc> child when msg is given. For
        // errno 5 and msg null the result is <Code><errCode>5</errCode></Code>. The nodes are
        // created by doc but not attached to it, so the caller must append the returned element.
        Element code = doc.createElement("Code");
        Element err = doc.createElement("errCode");
        // Concatenating with "" turns the int into decimal text; a negative code keeps its minus
        // sign, for example "-1".
        err.appendChild(doc.createTextNode("" + errno));
        code.appendChild(err);
        // Only null omits errDesc; an empty string still yields an empty errDesc element.
        if (msg != null) {
            Element inf = doc.createElement("errDesc");
            inf.appendChild(doc.createTextNode(msg));
            code.appendChild(inf);
        }

        return code;
    }

    /**
    * Sign DOM document with private key and certificate.
    */

  protected void sign(Writer writer, Document doc,
                        PrivateKey key, Certificate cert)
    throws IOException, KeyStoreException, CertificateException
          , NoSuchAlgorithmException, InvalidKeyException, SignatureException
          , UnrecoverableKeyException, TransformException
    {
        // Signs from the document root, so the whole document is covered. doc must already have a
        // root element.
        sign(writer, doc.getDocumentElement(), key, cert);
    }



  /**
   * The certificate type decides the setup. X509 uses the caller's key with an X509 key-info
   * generator; SKSCertificate uses an SKS method and key info. Any other type, including null
   * (instanceof is false for null), ends in SignatureException before any signing object is built.
   */
  protected static void sign(Writer writer, Element element,
                        PrivateKey key, Certificate cert)
    throws IOException, KeyStoreException, CertificateException
          , NoSuchAlgorithmException, InvalidKeyException, SignatureException
          , UnrecoverableKeyException, TransformException
    {
        // The guard avoids serializing the whole element when debug logging is off.
        if (syslog.isDebugEnabled())
            syslog.debug("sign: <- "+XmlUtils.toString(element)+":");

        PrivateKey     privateKey     = null;
        SignatureMethod signatureMethod = null;
        KeyInfoGenerator  keyInfoGenerator  = null;
        DigestMethod  digestMethod  = null;

        if (cert instanceof X509Certificate)
        {
            // A public key whose algorithm string equals "1.2.643.2.2.20" selects the GOST
            // signature URI; every other algorithm falls back to the RSA-SHA1 URI. The digest URI
            // is MD5 in both certificate branches.
            if ("1.2.643.2.2.20".equals(cert.getPublicKey().getAlgorithm()))
                signatureMethod = SignatureMethod.getInstance(
                                          "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94");
            else
                signatureMethod = SignatureMethod.getInstance(
                                         "http://www.w3.org/2000/01/xmldsig/rsa-sha1");

            digestMethod = DigestMethod.getInstance(
                                 "http://www.w3.org/2000/01/xmldsig/md5");

            // The key argument is used only in this X509 branch.
            privateKey = key;
            keyInfoGenerator = new KeyInfoGeneratorX509(
                                     (X509Certificate) cert);
        } 
        else
        if (cert instanceof SKSCertificate)
        {
            signatureMethod = SignatureMethod.getInstance(
                                  "http://www.w3.org/2000/01/xmldsig/sks");

            digestMethod = DigestMethod.getInstance(
                                "http://www.w3.org/2000/01/xmldsig/md5");

            // In the SKS branch the key parameter is not used. The object returned by the
            // certificate's getPublicKey is cast to PrivateKey and later passed to sign.
            privateKey = (PrivateKey) cert.getPublicKey();
            keyInfoGenerator = new KeyInfoGeneratorSKS((SKSCertificate) cert);
        } 
        else
        {
            // Logs the rejected certificate and aborts before any reference is created.
            syslog.error("sign:Invalid certificate:"+cert);
            throw new SignatureException("Invalid certificate");
        }

        // All configuration setters run before any reference is created and before sign is called.
        XSignature signature = new XSignature();

        DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();

        DocumentBuilder  builder = null;

        try {
            // A parser configuration failure is rethrown as SignatureException, so callers deal
            // only with the declared signing exceptions.
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
            syslog.error("signDetached:"+e);
            throw new SignatureException(e.getMessage());
        }

        // A new empty document from the parser is passed as node factory, separate from the
        // caller's document.
        signature.setNodeFactory(builder.newDocument());
        // The canonicalizer URI is fixed and applies to both references created below with
        // canonicalize set to true.
        signature.setCanonicalizer(
                Canonicalizer.getInstance(
                    "http://www.w3.org/TR/1999/WD-xml-c14n-19991115"
                  ));
        signature.setSignatureMethod(signatureMethod);
        signature.setKeyInfoGenerator(keyInfoGenerator);
        signature.setDefaultDigestMethod(digestMethod);

        // A new generator per call, so candidate IDs start at Res0 each time. Any ID already
        // present in the element's owner document is skipped: if Res0 exists, the first reference
        // gets Res1.
        IDGenerator idg = new IDGenerator("Res");

        // The first reference covers the element itself, canonicalized, under a generated ID.
        ObjectReference obj = signature.createObjectReference(
                                         /*canonicalize*/
                                                        true,
                                         /*input */
                                                   element,
                                         /*id*/
                                           idg.generate(element));
        signature.addObjectReference(obj);

        // Add signatureProperties element to sign current time-stamp

        Element signatureProperties = element.getOwnerDocument().
                createElement("SignatureProperties");
        // The timestamp block is created with the element's owner document but never appended to
        // it; it exists only as a signed reference.
        Element signatureProperty = element.getOwnerDocument().
                createElement("SignatureProperty");
        element.getOwnerDocument().
                createElement("timestamp");
        // One Date is captured, so the date and time texts describe the same instant in the
        // default time zone.
        Date  d = new Date();
        Element date = element.getOwnerDocument().createElement("date");
        SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd");
        date.appendChild(element.getOwnerDocument().
                createTextNode(df.format(d)));
        Element time = element.getOwnerDocument().createElement("time");
        // Milliseconds follow a colon, not a dot; for example 14:05:09:042.
        df = new SimpleDateFormat("HH:mm:ss:SSS");
        time.appendChild(element.getOwnerDocument().
                createTextNode(df.format(d)));
        signatureProperty.appendChild(date);
        signatureProperty.appendChild(time);
        // The property is tagged Target="TimeStamp". Its children are date (yyyy-MM-dd) then time.
        signatureProperty.setAttribute("Target", "TimeStamp");
        signatureProperties.appendChild(signatureProperty);

        // The same generator gives the timestamp a distinct ID. With no clashes the element gets
        // Res0 and the properties get Res1.
        obj = signature.createObjectReference(/*canonicalize*/
                                                        true,
                                         /*input */
                                            signatureProperties,
                                         /*id*/
                                           idg.generate(
                                               signatureProperties
                                             ));
        signature.addObjectReference(obj);

        // Sign the references and write out the <Signature> element
        signature.sign(privateKey, writer);
    }

   /**
     * Sign DOM document with private key and certificate.
     * Subdocuments are allowed too.
     *
     * @param writer - stream to print out signed document.
     * @param element - root element of the document to be signed.
     * @param keys - set of private keys. First one is a main one.
     * @param certs - set of certificates. First one is a main one.
     * @param ext - ext-inf file. Used to refer to subdocuments.
     * If null isn't used.
     */

  protected static void signDetached(Writer writer, Element element,
                        PrivateKey[] keys, Certificate[] certs, ExtInf ext)
    throws IOException, KeyStoreException, CertificateException
          , NoSuchAlgorithmException, InvalidKeyException, SignatureException
          , UnrecoverableKeyException, TransformException
    {
        // Delegates unchanged to signDetached1.
        signDetached1(writer, element, keys, certs, ext);
    }



   /**
    * Sign DOM document with private key and certificate.
    * Subdocuments are allowed too.
    *
    * @param writer - stream to print out signed document.
    * @param element - root element of the document to be signed.
    * @param keys - set of private keys. First one is a main one.
    * @param certs - set of certificates. First one is a main one.
    * @param ext - ext-inf file. Used to refer to subdocuments.
    * If null isn't used.
    */

  protected static void signDetached1(Writer writer, Element element,
                        PrivateKey[] keys, Certificate[] certs, ExtInf ext)
    throws IOException, KeyStoreException, CertificateException
          , NoSuchAlgorithmException, InvalidKeyException, SignatureException
          , UnrecoverableKeyException, TransformException
    {
        if (syslog.isDebugEnabled())
            syslog.debug("signDetached: <- "+XmlUtils.toString(element));

        PrivateKey[]     privateKey     = null;
        SignatureMethod signatureMethod = null;
        // Key info always comes from certs[0], cast to X509Certificate. certs must be non-empty
        // and its first entry an X509 certificate, otherwise the cast or the index fails. Later
        // entries are not read here.
        KeyInfoGenerator  keyInfoGenerator[]  = new KeyInfoGenerator[] {
                                 new KeyInfoGeneratorX509((X509Certificate) certs[0])
                                                                       };
        DigestMethod  digestMethod  = null;

        if (syslog.isDebugEnabled())
          syslog.debug("signDetached: Alg = "+certs[0].getPublicKey().getAlgorithm());

        // Same algorithm check as in sign, but made only on the first certificate.
        if ("1.2.643.2.2.20".equals(certs[0].getPublicKey().getAlgorithm()))
        {
            syslog.debug("signDetached: GOST alg.");
            signatureMethod = SignatureMethod.getInstance(
                                          "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94");
        }
        else
        {
            syslog.debug("signDetached: non GOST alg.");
            signatureMethod = SignatureMethod.getInstance(
                                         "http://www.w3.org/2000/01/xmldsig/rsa-sha1");
        }

        digestMethod = DigestMethod.getInstance(
                                 "http://www.w3.org/2000/01/xmldsig/md5");

        // Only keys[0] is used when signing at the end.
        privateKey = keys;

        // Uses XMLSignature rather than the XSignature used by sign.
        XMLSignature signature = new XMLSignature();

        DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();

        DocumentBuilder  builder = null;

        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
            syslog.error("signDetached:"+e);
            throw new SignatureException(e.getMessage());
        }

        signature.setNodeFactory(builder.newDocument());
        signature.setCanonicalizer(
                Canonicalizer.getInstance(
                    "http://www.w3.org/TR/1999/WD-xml-c14n-19991115"
                  ));
        signature.setSignatureMethod(signatureMethod);
        signature.setKeyInfoGenerator(keyInfoGenerator[0]);
        signature.setDefaultDigestMethod(digestMethod);

        IDGenerator idg = new IDGenerator("Res");

        // This element reference goes into the manifest, not straight into the signature.
        ObjectReference obj = signature.createObjectReference(
                                         /*canonicalize*/
                                                        true,
                                         /*input */
                                                   element,
                                         /*id*/
                                           idg.generate(element));

        // Calling generate again gives the manifest an ID different from the element reference:
        // Res0 for the element, Res1 for the manifest when neither exists.
        Manifest  manifest = new Manifest(idg.generate(element));
        manifest.setDigestMethod(digestMethod);
        manifest.setNodeFactory(builder.newDocument());
        manifest.addObjectReference(obj);

        // With a null ext the manifest holds only the element reference.
        if (ext != null) {
            // Both tables are keyed by the same URI: fileTable gives the local file path and
            // originalTable the original name. Every file-table key needs an entry in the
            // original-name table, because orgName.length() is read for each key.
            Properties fileTable       = ext.getFileTable();
            Properties originalTable   = ext.getOriginalNameTable();

            Hashtable attrs = null;
            // Collects the FileAttache entries that were uploaded and matched; this list later
            // replaces the attachment list.
            Vector v = new Vector();
            try {
               // Parses ext's string form into an attribute table whose "req.file.attaches" entry
               // holds FileAttache objects. A parse error is rethrown as SignatureException.
               attrs = AppUtils.parseExtInfo(ext.toString());
            } catch (SAXException e) {
                throw new SignatureException(e.getMessage());
            }

            Enumeration e = fileTable.propertyNames();
            String  uri;

            while (e.hasMoreElements()) {
                uri = (String)e.nextElement();
                String  fileLink = fileTable.getProperty(uri);
                String  orgName  = originalTable.getProperty(uri);
                // Has to be zipped and transferred
                if (orgName.length() != 0) {
                  // A non-empty original name means the file is compressed to path plus ".z"
                  // ("a.xml" becomes "a.xml.z") and posted to the TRNMOD URL under orgName. The
                  // server-returned value then replaces uri.
                  Zlib.zip(fileLink, fileLink+EDIMgr.zipExtension);
                  FilePoster fp = new FilePoster();
                  // post throws IOException when the server sends no URI-Name header. That
                  // exception propagates from here, before the temporary zip is deleted.
                  uri = fp.post(
                            new File(fileLink+EDIMgr.zipExtension),
                                     /*URL*/Cfg.getProperty(
                                              "TRNMOD"
                                                          ),
                                     /*URI*/orgName);
                  // Store the URI returned by the server as manifest name

                  if (attrs != null) {
                    // Only attachments whose local name equals this file path get the new manifest
                    // name and are kept in v. Unmatched ones are left out of the rebuilt list.
                    Collection fileAttaches = (Collection) attrs.get(
                                                  "req.file.attaches");
                    if (fileAttaches != null) {
                      Iterator it = fileAttaches.iterator();
                      while (it.hasNext()) {
                        FileAttache fa = (FileAttache) it.next();
                        if (!fileLink.equals(fa.getLocalName()))
                          continue;
                        fa.setManifestName(uri);
                        if (syslog.isDebugEnabled())
                            syslog.debug("signDetached1:FileAttache manifestURI = "
                                                      +fa.getManifestName());
                        v.add(fa);
                      }
                    }
                  }     
                  // The temporary zip is removed after upload; a failed delete is only logged as a
                  // warning.
                  File f = new File(fileLink+EDIMgr.zipExtension);
                  if (!f.delete())
                      syslog.warn("signDetached: Can't delete "
                                  +    "temp zip file:"
                                  +fileLink+EDIMgr.zipExtension
                                 );
                } // if (orgName.length() != 0)

                // The reference reads the uncompressed local file. Its URI is the server's name
                // for uploaded files and the table key for the rest.
                FileInputStream fis = new FileInputStream(fileLink);
                obj = signature.createObjectReference(fis, uri);

                // Has to be zipped and transferred
                if (orgName.length() != 0) {
                    // Only uploaded files get a Ztransform on their reference; the others are
                    // referenced as read.
                    obj.addTransform(new Ztransform());
                    syslog.debug("signDetached: ZTransform added.");
                }

                manifest.addObjectReference(obj);
            }  
            // Replaces the attachment list with only the uploaded, matched entries.
            attrs.put("req.file.attaches", v); 

            try {     
              // Rebuilds ExtInf text from the updated attributes. Its three tables are copied into
              // the caller's ext, so after the call ext carries the server-assigned manifest
              // names.
              ExtInf tmpExt = new ExtInf(AppUtils.makeExtInfo(attrs, 1), false);

              ext.setFileTable(tmpExt.getFileTable()); 
              ext.setOriginalNameTable(tmpExt.getOriginalNameTable()); 
              ext.setURITable(tmpExt.getURITable());

              if (syslog.isDebugEnabled())
                syslog.debug("signDetached: new ext = "+ext);

            } catch (SAXException e1) {
                throw new SignatureException(e1.getMessage());
            }
        }

        // The manifest is added as a reference and also set as the signature's manifest.
        signature.addObjectReference(manifest);
        signature.setManifest(manifest);

        // Add signatureProperties element to sign current time-stamp

        Element signatureProperties = element.getOwnerDocument().
                createElement("SignatureProperties");
        // Same timestamp block as in sign, built in the element's owner document and not attached
        // to it.
        Element signatureProperty = element.getOwnerDocument().
                createElement("SignatureProperty");
        element.getOwnerDocument().
                createElement("timestamp");
        Date  d = new Date();
        Element date = element.getOwnerDocument().createElement("date");
        SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd");
        date.appendChild(element.getOwnerDocument().
                createTextNode(df.format(d)));
        Element time = element.getOwnerDocument().createElement("time");
        df = new SimpleDateFormat("HH:mm:ss:SSS");
        time.appendChild(element.getOwnerDocument().
                createTextNode(df.format(d)));
        signatureProperty.appendChild(date);
        signatureProperty.appendChild(time);
        signatureProperty.setAttribute("Target", "TimeStamp");
        signatureProperties.appendChild(signatureProperty);

        // The timestamp ID comes after the element and manifest IDs, so with no clashes it is
        // Res2.
        obj = signature.createObjectReference(/*canonicalize*/
                                                        true,
                                         /*input */
                                            signatureProperties,
                                         /*id*/
                                           idg.generate(
                                               signatureProperties
                                             ));
        signature.addObjectReference(obj);

        // Write the manifest, then sign and write out the <Signature> element
        manifest.write(writer);
        Element[] elements = new Element[] {element};
        // The manifest has already been written to writer, so the output holds the manifest
        // followed by the Signature element, signed with keys[0] only.
        signature.sign(privateKey[0], writer);
    }

   /**
    * Produces IDs made of base plus a counter. The Element overload skips any candidate that the
    * DOM's getElementById already finds in the element's owner document; only attributes the DOM
    * treats as IDs count.
    */
   static class IDGenerator
    {
        /**
         * Advances on every attempt, skipped ones included, so one generator never repeats an ID
         * across calls.
         */
        int counter = 0;
        String base;

        IDGenerator(String base)
        {
            this.base = base;
        }

        String generate()
        {
            // Post-increment returns the current number and then advances: the first call gives
            // "Res0", the next "Res1". No clash check is made here.
            return base+counter++;
        }

        synchronized String generate( Element elem)
        {
            Document doc = elem.getOwnerDocument();
            String id = base+counter++;
            // If Res0 and Res1 are taken, the loop returns Res2 and leaves counter at 3.
            while( doc.getElementById( id ) != null )
                id = base+counter++;

            return id;
        }
    } // IDGenerator
}

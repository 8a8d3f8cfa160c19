/*
 * Holds one signed document as its stored bytes, the stan attribute and parallel per-signature
 * arrays of values, algorithms, dates, statuses, certificate IDs and certificates. Four
 * constructors fill it either from given values or by extracting stan and SignatureValue text from
 * a parsed element or a draft container. Arrays are kept by reference, so callers and this object
 * share them, and single-value getters and setStatus act on index 0. getSignatureValue condenses
 * all signature values into one Base64 SHA-1 string.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.XSignature;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EDIDocument
{
    /**
     * The category is named after this class; classForName turns a missing class into
     * NoClassDefFoundError because a static initializer cannot throw a checked exception.
     */
    private static org.apache.log4j.Category syslog = org.apache.log4j.Category.getInstance( classForName("com.taltavia.appmod.EDIDocument").getName() );

    private String docID;
    /**
     * Each array here starts with one slot; the Element constructor writes index 0 of
     * signatureAlgorithm, certID and certificate without reallocating them, so these defaults must
     * stay at least one long.
     */
    private byte document[] = new byte[0];
    private int status[] = {1};
    private String signatureValueHash;
    private int certID[] = new int[1];

    private AppCertificate certificate[] = new AppCertificate[1];

    private String signatureValue[] = new String[1];
    private String signatureAlgorithm[] = new String[1];

    private Date signatureDate[] = new Date [1];
    private String stan = null;
    private String reserv1;
    private Date insDate;
    private String extInfo = null;


    /**
     * Stores every array as given, without copying; certID[i] is read from cert[i], so cert and
     * its entries must be non-null.
     */
    public EDIDocument(String docID, byte[] document, String stan, java.util.Date[] signatureDate, String[] signatureAlgorithm, String[] signatureValue, Date insDate, int[] status, AppCertificate[] cert, String ext )
    {

        extInfo = ext;
        this.docID = docID;
        this.document = document;
        this.stan = stan;
        this.signatureDate = signatureDate;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signatureValue = signatureValue;
        this.insDate = insDate;
        this.status = status;

        certID = new int[cert.length];

        for(int i=0; i< cert.length; i++ ) certID[i] = cert[i].getCertID();

        certificate = cert;


    }


  /**
   * Builds the bytes from the container draft, takes one SignatureValue per Signature element, and
   * takes the algorithm and ID from each certificate; docID, insDate, signatureDate and status
   * keep their defaults.
   */
  public EDIDocument(AppDocumentContainer container, AppCertificate arrCertificates[], String ext) throws Exception
  {

      Element req = container.getDraftDocumentElement();


      try{
        // Lines are decoded with the platform default charset and re-encoded as UTF-8, each ending
        // in a single newline, so a draft a\r\nb becomes a\nb\n.
        java.io.ByteArrayInputStream in = new ByteArrayInputStream(container.getDraftSource());
        java.io.BufferedReader breader = new java.io.BufferedReader(new java.io.InputStreamReader(in));

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.BufferedWriter bwriter = new java.io.BufferedWriter(new java.io.OutputStreamWriter(out, "UTF8"));

        String line="";
        while((line=breader.readLine())!=null)
        {
            bwriter.write(line+'\n');
        }
        bwriter.flush();
        breader.close();
        out.close();
        bwriter.close();
        this.document = out.toByteArray();
      }
      catch(Exception e)
      {
          syslog.error("EDIDocument:Can't get document data" + e);
          throw e;
      }
      

      NodeList nl;
      Element el;
      String local, ns;

      
        // Evaluated before any signature is read, so an empty arrCertificates throws
        // ArrayIndexOutOfBoundsException here.
        AppCertificate cert = arrCertificates[0];




      Element signinfo = null;
      Element keyinfo = null;
      signatureValue = null;

      stan = req.getAttribute("stan");

      nl= req.getElementsByTagName("Signature");

      // Has one slot per Signature element matched by tag name below req; a slot stays null
      // without a SignatureValue child, no namespace is checked, and the last matching child wins.
      signatureValue = new String[nl.getLength()];

      for (int i=0;i<nl.getLength();i++)
      {
          Element ele = (Element)nl.item(i);
          for (Node ch=DOMUtil.getFirstChild2(ele);ch!=null;ch =DOMUtil.getNextSibling2(ch))
            if (ch.getNodeType()==Node.ELEMENT_NODE)
            {
                el=(Element)ch;
                local=DOMUtil.getLocalPart(el);
                ns=DOMUtil.getNamespace(el);

                if (local.equals("SignatureValue"))
                {
                    signatureValue[i] = DOMUtil.getStringValue(el).trim();
                }


            }
      }      

      this.signatureAlgorithm = new String[arrCertificates.length];
      this.certID = new int[arrCertificates.length];

      for (int i=0;i<arrCertificates.length;i++){
          this.certID[i] = arrCertificates[i].getCertID();
          this.signatureAlgorithm[i] = arrCertificates[i].getAlgorithmName();
      }
      
      this.certificate = arrCertificates;        
      extInfo = ext;

  }
  
    /**
     * Serializes req itself to UTF-8 bytes and reads only the first Signature element, stopping at
     * its first child in the XML-DSig namespace with local part SignatureValue.
     */
    public EDIDocument(Element req, AppCertificate cert) throws Exception
    {


        try{
          java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
          java.io.Writer writer = new java.io.OutputStreamWriter(out, "UTF8");
          DOMUtil.write( writer, req );
          
          writer.close();
          this.document = out.toByteArray();

        }
        catch(Exception e)
        {
          syslog.error("EDIDocument:Can't get document data" + e);
          throw e;
        }
        

        Element el;
        String local, ns;


        Element signinfo = null;
        Element keyinfo = null;
        signatureValue = new String[1]; 
        stan = req.getAttribute("stan");

        Element sign = (Element)req.getElementsByTagName("Signature").item(0);
        for ( Node ch=DOMUtil.getFirstChild2(sign);ch != null; ch = DOMUtil.getNextSibling2(ch))
        {
            if (ch.getNodeType()==Node.ELEMENT_NODE)
            {
                el=(Element)ch;
                local=DOMUtil.getLocalPart(el);
                ns=DOMUtil.getNamespace(el); 
                if (XSignature.isXmldsig(ns) && local.equals("SignatureValue"))
                {                    
                    this.signatureValue[0] = DOMUtil.getStringValue(el).trim();                                
                    
                    break;
                }
            }
        }
        

        // These writes go into the one-element arrays created by the field initializers.
        this.signatureAlgorithm[0] = cert.getAlgorithmName();
        this.certID[0] = cert.getCertID();
        this.certificate[0] = cert;
        

    }


    /**
     * Single-signature form: each scalar is wrapped in a fresh one-element array, so index 0 is
     * the only entry.
     */
    public EDIDocument(String docID, byte[] document, String stan, Date signatureDate, String signatureAlgorithm, String signatureValue, Date insDate, int status, AppCertificate cert, String ext )
    {

        extInfo = ext;
        this.docID = docID;
        this.document = document;
        this.stan = stan;
        this.signatureDate = new Date[1];
        this.signatureDate[0] = signatureDate;
        this.signatureAlgorithm = new String[1];
        this.signatureAlgorithm[0] = signatureAlgorithm;
        this.signatureValue = new String[1];
        this.signatureValue[0] = signatureValue;
        this.insDate = insDate;
        this.status = new int[1];
        this.status[0] = status;

        this.certID = new int[1];
        this.certID[0] = cert.getCertID();

        this.certificate = new AppCertificate[1];
        this.certificate[0] = cert;

    }


    public String getDocID()
    {
        return docID;
    }


    public void setDocID(String aDocID)
    {
        this.docID = aDocID;
    }


    public AppCertificate getCertificate()
    {
        return this.certificate[0];
    }


    public String toString()
    {
        // Array fields appear in their default Object form of type and hash, not element by
        // element.
        return "docID="+docID+", document="+document+", stan="+stan+", signatureDate="+signatureDate+
                ", signatureAlgorithm="+signatureAlgorithm+", signatureValue="+signatureValue+", insDate="+insDate+", status="+status+", certID="+certID;
    }


    public String getExtInfo()
    {
        return extInfo;
    }


    /**
     * Returns the signatureValueHash field when it is non-null. Otherwise it joins all signature
     * values in array order (a null entry adds the text null) and returns the Base64 of the SHA-1
     * digest of the string's default-charset bytes.
     */
    public String getSignatureValue()
    {

        if( this.signatureValueHash != null )
            return this.signatureValueHash;
        else
        {
            String signatureValueHash = new String();
            for(int i = 0; i < this.signatureValue.length; i ++ )
                signatureValueHash = signatureValueHash + this.signatureValue[i];
            try{
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA1");

                signatureValueHash = com.taltavia.xml.dsig.Base64.encode(md.digest(signatureValueHash.getBytes()));
                return signatureValueHash;
                }
            catch (Exception e)
            {
                throw new RuntimeException ("cannot create hash og signatureValue" + e);
            }
        }
    }

    public String[] getSignatureValues()
    {
        return this.signatureValue;
    }
    
    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm[0];
    }


    public String[] getSignatureAlgorithms()
    {
        return signatureAlgorithm;
    }
    

    public Date getSignatureDate()
    {
        return signatureDate[0];
    }

    public Date[] getSignatureDates()
    {
        return signatureDate;
    }

    public String getStan()
    {
        return stan;
    }


    public byte[] getDocument()
    {
        return document;
    }

    public Date getInsDate()
    {
        return insDate;
    }


    public int getStatus()
    {
        return status[0];
    }

    public int[] getStatuses()
    {
        return status;
    }

    /**
     * Writes into index 0 of the current status array, which may be an array a caller passed in
     * and still holds.
     */
    public void setStatus(int aStatus)
    {
        status[0] = aStatus;
    }

    /**
     * Replaces the whole array; getStatus and setStatus then use index 0 of the new one, so it
     * must not be empty.
     */
    public void setStatusese(int[] aStatus)
    {
        status = aStatus;
    }
    
    public int getCertID()
    {
        return certID[0];
    }

    public int[] getCertIDs()
    {
        return certID;
    }


    public AppCertificate[] getCertificates()
    {
        return certificate;
    }    

    /**
     * Reads the bytes of the Base64 hash string as a big-endian two's-complement integer and
     * returns it in decimal; Base64 characters are ASCII below 0x80, so the number is positive.
     */
    private String constructDocID ( ) {
        try{
           return  new BigInteger (getSignatureValue().getBytes()).toString();
        }
        catch(Exception e)
        {
            throw new RuntimeException("cannot create hash of docID"+e);
        }
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}

/*
 * Checks an XML signature read from standard input and prints whether each signed object, the
 * SignedInfo and the whole signature are valid. Options choose between two paths. In the SAX path
 * a VerifySAX handler receives events while the document is parsed. In the DOM path the document
 * is parsed whole, handed to VerifyMS, and the signer certificates are printed afterwards. Both
 * paths resolve external entities to empty content and report through printVerifyResult, and
 * exceptions end in the outer handler.
 */
package com.taltavia.appmod;

import com.taltavia.gss.SKSCertificate;
import com.taltavia.xml.dsig.Verify;
import com.taltavia.xml.dsig.VerifyMS;
import com.taltavia.xml.dsig.VerifySAX;
import com.taltavia.xml.sax.NamespaceAdapter;
import com.taltavia.xml.sax.RawErrorHandler;
import com.taltavia.xml.sax.StandardErrorHandler;
import com.ibm.xml.parsers.SAXParser;

import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


public class DocVerify {

	/**
	 * Answers every external entity or DTD request with empty content, so the parser does not load
	 * files or URLs named inside the document.
	 */
	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}


	/**
	 * Prints one block for each object index from 0 to getNumberOfObjects()-1, adding the reason
	 * only for bad ones, then prints the SignedInfo result and the combined isValid result.
	 */
	static void printVerifyResult(Verify verifier){
		boolean result;
		System.out.println("----------------------------------------");
		int n = verifier.getNumberOfObjects();
		for (int i=0;i<n;i++) {
			result = verifier.getObjectValidity(i);
			System.out.println("--> Location: "+verifier.getObjectLocation(i));
			System.out.println("--> Location type: "+verifier.getObjectLocationType(i));
			System.out.println("    Validity: "+(result?"Ok":"Bad"));
			if(!result) System.out.println("      Reason: "+verifier.getObjectMessage(i));
		}  
		System.out.println("--> SignedInfo: "+(verifier.getSignedInfoValidity()?"Ok":"Bad"));
		System.out.println("--> All: "+(verifier.isValid()?"Ok":"Bad"));
		System.out.println("----------------------------------------");
	}

	public static void main(String[] args) throws Exception {
		boolean isSAX = true;      
		java.security.Security.addProvider(new com.taltavia.gss.Ftc());

		InputStream input = System.in;
		try {
			// Arguments are read left to right and the last of -sax or -dom wins; SAX is the
			// default, and any other argument only prints a warning.
			for (int i=0; i<args.length; i++) {
				if (args[i].equals("-sax")) {
					isSAX=true;
				} else if (args[i].equals("-dom")) {
					isSAX=false;
				}
				else System.err.println("Warning: Unknown Option: "+args[i]);
			}
			if (isSAX) {
				SAXParser sp = new SAXParser();
				sp.setEntityResolver(emptyEntityResolver());
				NamespaceAdapter p = new NamespaceAdapter(sp);
				VerifySAX verifier = new VerifySAX();                
				p.setDocumentHandler(verifier);
				p.setErrorHandler(new StandardErrorHandler());
				try   { 
					p.parse(new InputSource(input));
					printVerifyResult(verifier);
				} catch(SAXException exc) {
					// Unwraps an exception that a SAX callback wrapped, so the outer handler
					// reports the underlying cause rather than the wrapper.
					Exception ex = exc.getException();
					if (ex!=null) throw ex;
					else throw  exc;
				}
			}
			else {
				DOMParser p = new DOMParser();
				try   { 
					p.setErrorHandler(new RawErrorHandler());
					p.setEntityResolver(emptyEntityResolver());
					p.parse(new InputSource(input));
					Document docIn = p.getDocument();
					VerifyMS verifier = new VerifyMS();  
					try {
						// Tries the first element whose tag name is exactly Signature; if that
						// throws, the whole document element is verified instead, and if that also
						// throws, the results are still printed.
						verifier.verify((Element)docIn.getDocumentElement().getElementsByTagName("Signature").item(0));  
					} catch(Exception e) {
						try {
							verifier.verify(docIn.getDocumentElement());  
						} catch(Exception e1) {

						} 
					}             
					printVerifyResult(verifier);
					// A single certificate from the verifier takes priority; only when it is null
					// is getCertificates listed, each label suffixed with its index; a type that
					// is neither SKSCertificate nor X509Certificate prints null.
					Certificate cert = verifier.getCertificate();					
					if (cert != null){					
						Object subject = null; 
						Object issuer = null; 
						if(cert instanceof SKSCertificate) {
							subject = "" +((SKSCertificate)cert).getSubject();
							issuer = "" +((SKSCertificate)cert).getIssuer();								
						}else if(cert instanceof X509Certificate) {
							subject = "" +((X509Certificate)cert).getSubjectDN();
							issuer = "" +((X509Certificate)cert).getIssuerDN();
						}
						System.out.println("Signer: "+subject);
						System.out.println("Certificate Issuer: "+issuer);	
					} 
					else{
						Certificate certs[]=verifier.getCertificates();
						for (int i=0;i<certs.length;i++){
							cert = certs[i];    
							Object subject = null; 
							Object issuer = null; 
							if(cert instanceof SKSCertificate) {
								subject = "" +((SKSCertificate)cert).getSubject();
								issuer = "" +((SKSCertificate)cert).getIssuer();		
							}else if(cert instanceof X509Certificate) {
								subject = "" +((X509Certificate)cert).getSubjectDN();
								issuer = "" +((X509Certificate)cert).getIssuerDN();
							} 
							System.out.println("Signer"+i+": "+subject);
							System.out.println("Certificate Issuer"+i+": "+issuer);					            
						}                                
					}	
				} catch(SAXException exc) {
					Exception ex = exc.getException();
					if (ex!=null) throw ex;
					else throw  exc;
				}
			} 
		} catch(Exception e) {
			System.err.println("Error"+e);
			e.printStackTrace();

		} 
		// Also reached after the outer handler, so the exit status is 0 even when parsing or
		// verification failed.
		System.exit(0);
	}
}

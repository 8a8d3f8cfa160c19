package com.taltavia.appmod;

import com.taltavia.xml.dsig.ExtInf;
import com.taltavia.xml.dsig.TransformException;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Utility class for XML producing to send it out.
 */
public class XMLSigner extends EDIMgr
{

    /**
     * Подписать XML в формате enveloping.
     * @param out java.io.Writer
     * @param rootElement XML tree root element
     * @param key the private key 
     * @param cert the public key
     * @exception java.io.IOException 
     */
 public static void signEnveloping(Writer out, Element rootElement, PrivateKey key, Certificate cert)
		throws
		IOException,
		KeyStoreException,
		CertificateException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		SignatureException,
		UnrecoverableKeyException,
		TransformException
	{
    // Writes the signed result to out through EDIMgr.sign.
    EDIMgr.sign(out, rootElement, key, cert);
}

/**
 * Подписать XML в формате detached.
 * @param out java.io.Writer
 * @param rootElement XML tree root element
 * @param key the private key 
 * @param cert the public key
 * @param extInf external references
 * @exception java.io.IOException 
 */
public static void signDetached(Writer out, Element rootElement,
                            PrivateKey[] key, Certificate[] cert, ExtInf extInf)
	throws
	IOException,
	KeyStoreException,
	CertificateException,
	NoSuchAlgorithmException,
	InvalidKeyException,
	SignatureException,
	UnrecoverableKeyException,
	TransformException
{
// The key and certificate arrays are passed on unchanged.
EDIMgr.signDetached1(out, rootElement, key, cert, extInf);
}

/**
 * Enveloped format is not supported: always throws SignatureException.
 * @param out java.io.Writer
 * @param rootElement XML tree root element
 * @param key the private key 
 * @param cert the public key
 * @exception SignatureException always
 */
public static void signEnveloped(Writer out, Element rootElement,
                            PrivateKey key, Certificate cert)
	throws
	IOException,
	KeyStoreException,
	CertificateException,
	NoSuchAlgorithmException,
	InvalidKeyException,
	SignatureException,
	UnrecoverableKeyException,
	TransformException
{

throw new SignatureException("Enveloped format not supported yet.");
}


   /**
 * Внутренний класс для тестирования.
 */
public static class Test {
    /**
     * Signs the root element of the input XML file with a key from the given keystore.
     */
    public static void main(String[] arg) throws Exception
	    {

		// Needs six arguments. With fewer, it prints usage and returns.
		if(arg.length < 6){
			System.err.println("Usage: Test <input_xml_file> <output_xml_file>"+ 
							" <signer-alias> <storepass> <keypass> <store>");
			return;
		}
		// The store password and the key password are separate arguments.
		char[] storepass = arg[3].toCharArray();
		char[] keypass = arg[4].toCharArray();
		KeyStore keystore = KeyStore.getInstance("JKS" );
		keystore.load(new FileInputStream(arg[5]), storepass);

		X509Certificate cert = (X509Certificate) keystore.getCertificate(arg[2]);
		// KeyStore.getKey returns null for an unknown alias, and the null is passed on unchanged.
		PrivateKey key = (PrivateKey) keystore.getKey(arg[2], keypass);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities in the input are not resolved.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document =
				builder.parse ( new InputSource(new FileInputStream(arg[0])));

		// signEnveloped always throws SignatureException, so the run ends there. FileWriter has
		// already created or truncated the output file by then.
		XMLSigner.signEnveloped(new FileWriter(arg[1]),
							document.getDocumentElement(), key, cert);
		}

}
}

/*
 * Registers clients in two directions. The request methods add the applicant identity and the
 * document id, as the stan attribute, to an incoming new-client request, send its XML text to an
 * application manager and return the parsed reply; they also create a subject from the request
 * certificate. register reads a Register document from a stream, finds the subject whose
 * certificate matches the applicant string through DBAccess, stores the supplied clientID on it
 * and writes a Register reply made of Code elements. The applicant that the Request overload
 * builds, issuer name plus a dot plus subject name, is what register later splits by each
 * configured CA name's length. All methods are static and share only the logger.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.sun.net.ssl.internal.ssl.X500Name;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class stands for general mechanizm of client registration.
 * It forwards registration requests to the application system
 * and processes its replies.
 */
public class ClientRegistry implements AppConstants
{
    /**
     * One log4j category shared by all static methods; debug text is built only when debug is
     * enabled, since serializing whole XML trees is costly.
     */
    private static Category syslog = Category.getInstance(ClientRegistry.class.getName());

    /**
     * registers new user in internal subject database. 
     */
    public static Document request(ObjectMgr objMgr, EDIDocument ediDoc, Element register)
    throws DAOException, AppmodDataFormatException, IOException, DuplicateClientException, SAXException
    {
        if (syslog.isDebugEnabled())
            syslog.debug("request: <- " + XmlUtils.toString(register));
        // Only the first n1:NewClientRequest descendant is used, and the applicant element goes
        // before its first child node, so it comes ahead of any existing content.
        Element newClientRequest = (Element)register.getElementsByTagName("n1:NewClientRequest").item(0);
        Document doc = register.getOwnerDocument();
        Element applicant = doc.createElement("applicant");
        applicant.appendChild(doc.createTextNode(ediDoc.getSignatureValue()));
        newClientRequest.insertBefore(applicant, newClientRequest.getFirstChild());
        // Concatenating with an empty string turns the numeric document id into the attribute
        // text.
        register.setAttribute("stan", ediDoc.getDocID() + "");

        String reply = null;
        DocumentBuilder builder = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Validating is set once on the factory, so it applies both to the request check below and
        // to the parse of the reply.
        factory.setValidating(true);
        // The system id points at register.dtd under the configured dtd_dir, default "dtd",
        // relative to the working directory, so the DOCTYPE's 'register.dtd' resolves there.
        String systemId = "file:." + File.separator + Cfg.getProperty("dtd_dir", "dtd") + File.separator + "register.dtd";
        // req is serialized after the applicant and stan changes, so those changes are both
        // checked and forwarded.
        String req = XmlUtils.toString(register);
        try
        {
            // validate request with register.dtd
            req = AppUtils.remove(req, "n1:");
            // The n1 prefix and this exact namespace declaration are stripped so element names
            // match the unprefixed register.dtd; a declaration spelled any other way stays in the
            // text.
            req = AppUtils.remove(req, " xmlns:n1=\"http://www.ftc.ru/rbs\"");
            String xmlHead = "<?xml version= \"1.0\" encoding='UTF-8'?><!DOCTYPE Register SYSTEM 'register.dtd'>";
            try
            {
                builder = factory.newDocumentBuilder();
            } catch (javax.xml.parsers.ParserConfigurationException e)
            {
                syslog.error("ClientRegistry::request:" + e);
                throw new SAXException(e.getMessage());
            }
            InputSource is = new InputSource(new StringReader(xmlHead + req));
            is.setSystemId(systemId);
            // The parsed tree is discarded and the call is made only for its exceptions; any
            // SAXException, including one rethrown from a builder configuration failure, becomes
            // AppmodDataFormatException.
            builder.parse(is);
        } catch (SAXException ex)
        {
            syslog.error("request:" + ex);
            throw new AppmodDataFormatException("Invalid data format in register request");
        }

        // forward request to application system
        // to get its reply
        String header;
        try
        {
            ApplicationMgr appMgr = new ApplicationMgr();
            // The text sent on is the stripped req, without prefix or namespace declaration.
            reply = appMgr.processXmlNewClientRequest(req);
            header = "<?xml version=\"1.0\" encoding='Cp1251'?><!DOCTYPE Register SYSTEM 'register.dtd'>";
        } catch (SQLException ex)
        {
            syslog.error("request:" + ex);
            throw new DAOException(ex + "");
        }

        try
        {
            try
            {
                builder = factory.newDocumentBuilder();
            } catch (javax.xml.parsers.ParserConfigurationException e)
            {
                syslog.error("request:" + e);
                throw new SAXException(e.getMessage());
            }
            InputSource is = new InputSource(new StringReader(header + reply));
            is.setSystemId(systemId);
            // The subject is created only after the reply parses, so a malformed reply throws
            // AppmodDataFormatException with no subject stored.
            Document replyDoc = builder.parse(is);

            // create subject
            objMgr.createSubject(ediDoc.getCertificate());

            return replyDoc;

        } catch (SAXException ex)
        {
            syslog.error("request:Invalid data format from app. system:" + ex);
            throw new AppmodDataFormatException("Invalid data format from application system");
        }
    } // request


    /**
     * Интерфейс СРК - ПИ ЦОФР для сервиса регистрации.
     */
    public static void register(InputStream is, OutputStream os)
    {
        Document rep = null;
        Element root = null;
        Writer writer = null;
        String repid = "Code";
        Document replyDoc = null;
        String stan = null;
        DBAccess db = null;
        Element regResp = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                // Disabling external entities and external DTD loading means a DOCTYPE in the
                // incoming text is not fetched; if the parser rejects a feature, the exception is
                // ignored and the defaults stay.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ex)
            {
                // parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            rep = builder.newDocument();
            root = rep.createElement("Register");
            rep.appendChild(root);
            {
                StringBuffer buf = new StringBuffer(1024);
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line = "";
                try
                {
                    // Reading stops at end of stream or at the first line containing the closing
                    // Register tag, so the reply can be written without waiting for the peer to
                    // close its side.
                    while ((line = in.readLine()) != null)
                    {
                        buf.append(line + "\n");
                        if (line.indexOf("</Register>") != -1)
                            break;
                    }
                } catch (EOFException ex)
                {
                };
                if (syslog.isDebugEnabled())
                    syslog.debug("register <- " + buf.toString() + ":");
                // Replies are written as UTF-8 on the caller's stream, and closing the writer in
                // the finally block also closes that stream.
                writer = new OutputStreamWriter(os, "UTF8");

                Document doc = builder.parse(new InputSource(new StringReader(buf.toString())));
                // stan is read before any check so it can be echoed even on protocol errors;
                // getAttribute gives an empty string when the attribute is absent.
                stan = doc.getDocumentElement().getAttribute("stan");
                NodeList list = doc.getDocumentElement().getElementsByTagName("RegisterRequest");
                if (list.getLength() == 0)
                {
                    syslog.error("register:No RegisterRequest element.");
                    // These returns still run the finally block, which sets stan, attaches regResp
                    // if it exists and writes the reply.
                    root.appendChild(makeCodeNode(rep, ERR_PROT, "No RegisterRequest element."));
                    return;
                } else
                    regResp = rep.createElement("RegisterResponse");

                String applicant = XmlUtils.getValue((Element)list.item(0), "applicant");
                String clientID = XmlUtils.getValue((Element)list.item(0), "clientID");
                syslog.debug("register:applicant=" + applicant + ", clientID=" + clientID);
                // Only a null from either lookup is rejected; the Code then goes inside
                // RegisterResponse.
                if ((applicant == null) || (clientID == null))
                {
                    syslog.error("register:Empty elements not allowed.");
                    regResp.appendChild(makeCodeNode(rep, ERR_PROT, "Empty elements not allowed."));
                    return;
                }

                String className = Cfg.getProperty("persMgr", "com.taltavia.appmod.OraPooledDBAccessMgr");
                // The persistence class comes from the persMgr property; a fresh instance is made
                // per call and closed in the innermost finally.
                db = (DBAccess)Class.forName(className).newInstance();;
                // поиск в CA
                Subject clnt = null;

                // Configured CA names caDN.1 to caDN.10 are tried in order, and the loop stops at
                // the first missing key.
                for (int i = 0; i < 10; i++)
                {
                    String issuer = Cfg.getProperty("caDN." + (i + 1));
                    if (issuer == null)
                        break;
                    // The configured name is normalized through X500Name so its length matches the
                    // issuer prefix of the applicant text.
                    issuer = new X500Name(issuer).toString();
                    // The applicant is taken as issuer, one separator character, then subject; for
                    // issuer "CN=A" (length 4) and applicant "CN=A.CN=B", substring(5) gives
                    // "CN=B". An applicant shorter than that throws, and the general catch reports
                    // it as ERR_GATE.
                    String subject = applicant.substring(issuer.length() + 1);
                    Vector certs = db.findCertificates(subject, issuer);
                    // Certificates are checked only until one maps to a client, and the outer loop
                    // ends at the first CA that yields one.
                    for (int j = 0; j < certs.size() && clnt == null; j++)
                    {
                        AppCertificate cert = (AppCertificate)certs.get(j);
                        clnt = db.findClient(cert);
                    }
                    if (clnt != null)
                        break;
                }
                if (clnt == null)
                {
                    syslog.error("register:Unknown subject or issuer.");
                    regResp.appendChild(makeCodeNode(rep, ERR_BAD_CLIENT, "Unknown subject or issuer."));
                    return;
                }

                // make update here
                clnt.setApplicationUserID(clientID);
                db.updateSubject(clnt);

                // Success is a Code holding ERR_OK with no errDesc element.
                regResp.appendChild(makeCodeNode(rep, ERR_OK, null));
            }
        } catch (IOException ex)
        {
            syslog.error("register:" + ex, ex);
            // Each failure Code goes inside RegisterResponse once it exists, otherwise directly
            // under root; I/O and unexpected failures map to ERR_GATE, XML parse failures to
            // ERR_XML.
            if (regResp != null)
                regResp.appendChild(makeCodeNode(rep, ERR_GATE, ex.getMessage()));
            else
                root.appendChild(makeCodeNode(rep, ERR_GATE, ex.getMessage()));
        } catch (SAXException ex)
        {
            syslog.error("register:" + ex);
            if (regResp != null)
                regResp.appendChild(makeCodeNode(rep, ERR_XML, ex.getMessage()));
            else
                root.appendChild(makeCodeNode(rep, ERR_XML, ex.getMessage()));
        } catch (Exception ex)
        {
            syslog.error("register:" + ex, ex);
            if (regResp != null)
                regResp.appendChild(makeCodeNode(rep, ERR_GATE, ex.getMessage()));
            else
                root.appendChild(makeCodeNode(rep, ERR_GATE, ex.getMessage()));
        } finally
        {
            if (stan != null && stan.length() != 0)
                root.setAttribute("stan", stan);

            try
            {
                // regResp is attached only here, after all its Code children, so every path writes
                // one Register element.
                if (regResp != null)
                    root.appendChild(regResp);
                // Only the root element is written, followed by a newline; any failure while
                // writing is ignored, and db is still closed.
                DOMUtil.write(writer, root);
                writer.write("\n");
                writer.close();
            } catch (Exception ex)
            {
                // nothing
            } finally
            {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Builds Code containing errCode with the number as text and, only when msg is non-null,
     * errDesc; for example, ERR_OK with null yields just Code/errCode.
     */
    private static Element makeCodeNode(Document doc, int errno, String msg)
    {
        Element code = doc.createElement("Code");
        Element err = doc.createElement("errCode");
        err.appendChild(doc.createTextNode(errno + ""));
        code.appendChild(err);
        if (msg != null)
        {
            Element inf = doc.createElement("errDesc");
            inf.appendChild(doc.createTextNode(msg));
            code.appendChild(inf);
        }
        return code;
    }

    /**
     * registers new user in internal subject database. 
     */
    public static Request request(Request request)
    throws DAOException, AppmodDataFormatException, IOException, DuplicateClientException, AppmodProtocolException
    {
        Application app = null;
        Request response = null;
        if (syslog.isDebugEnabled())
            syslog.debug("request: <- " + request);
        ObjectMgr objMgr = new ObjectMgr();
        // Unlike the other overload, the subject is created before forwarding, so it exists even
        // if the application call fails.
        objMgr.createSubject(request.document.getCertificate());

        Element newClientRequest = (Element)XmlUtils.getFirstChildElement(request.getDomForm());
        Document doc = request.getDomForm().getOwnerDocument();
        Element applicant = doc.createElement("applicant");
        // The applicant text is issuer name, a dot, then subject name, the shape register later
        // splits by CA name length.
        applicant.appendChild(doc.createTextNode(request.document.getCertificate().getIssuerName() + "." + request.document.getCertificate().getSubjectName()));
        // Inserting before the first child element, not the first node, places applicant after any
        // leading text or whitespace.
        newClientRequest.insertBefore(applicant, XmlUtils.getFirstChildElement(newClientRequest));
        request.getDomForm().setAttribute("stan", "" + request.document.getDocID());

        String reply = null;

        // forward request to application system
        // to get its reply
        // request is not validated against register.dtd
        try
        {
            // The application class comes from the appMgr property, default ApplicationMgr, and is
            // closed in the finally block whether or not the call succeeds.
            String className = Cfg.getProperty("appMgr", "com.taltavia.appmod.ApplicationMgr");
            app = (Application)Class.forName(className).newInstance();
            String req = XmlUtils.toString(request.getDomForm());
            reply = app.processXmlNewClientRequest(req);

            // The reply text becomes a new Request with a null second argument; reflection
            // failures are rethrown as DAOException and SAXException as AppmodProtocolException.
            response = new Request(reply, null);

        } catch (ClassNotFoundException ex)
        {
            syslog.error("request:" + ex);
            throw new DAOException(ex.getMessage());
        } catch (IllegalAccessException ex)
        {
            syslog.error("request:" + ex);
            throw new DAOException(ex.getMessage());
        } catch (InstantiationException ex)
        {
            syslog.error("request:" + ex);
            throw new DAOException(ex.getMessage());
        } catch (SAXException ex)
        {
            syslog.error("request:" + ex);
            throw new AppmodProtocolException(ex.getMessage());
        } finally
        {
            if (app != null)
                app.close();
        }
        if (syslog.isDebugEnabled())
            syslog.debug("request: -> " + response);
        return response;
    } // request
}

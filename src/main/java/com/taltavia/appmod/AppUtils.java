package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.ExtInf;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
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
 * Static helpers of the routers and tools: reading documents, ext-info, detached signing.
 */
public class AppUtils
{
    private static Category syslog = Category.getInstance(AppUtils.class.getName());

    /**
     * Reads one document from the stream: the first line that is not empty, an XML declaration or
     * a DOCTYPE (those are left out) names the root element, and
     * lines are read up to the one holding its closing tag, not to the end of the stream. The
     * text is parsed with DTDs resolved against dtd_dir.
     *
     * @return the text as draft source and its root as draft document element
     */
    public static AppDocumentContainer getRootElement(InputStream is, String enc)
        throws IOException, SAXException
    {
        AppDocumentContainer container = new AppDocumentContainer();
        StringBuffer buf = new StringBuffer(4096);
        BufferedReader in = new BufferedReader(new InputStreamReader(is, enc));
        String line = null;
        do {
            line = in.readLine();
        } while (line != null && (line.length() == 0 || line.startsWith("<?") || line.startsWith("<!")));
        if (line == null)
            throw new IOException("AppUtils::getRootElement:unexpected end of stream");
        StringTokenizer st = new StringTokenizer(line, "< />");
        if (!st.hasMoreTokens())
            return null;
        String endTag = "</" + st.nextToken() + ">";
        buf.append(line + "\n");
        while (line != null && line.indexOf(endTag) == -1) {
            line = in.readLine();
            buf.append(line + "\n");
        }
        String str = buf.toString().trim();
        container.setDraftSource(str.getBytes());
        if (syslog.isDebugEnabled())
            syslog.debug("getRootElement:Got " + str.length() + " character(s):\n" + str);
        InputSource src = new InputSource(new StringReader(str));
        src.setSystemId("file:." + File.separator + Cfg.getProperty("dtd_dir", "dtd")
                        + File.separator);
        container.setDraftDocumentElement(newBuilder().parse(src).getDocumentElement());
        return container;
    }

    /**
     * Parses the XML text and gives its root element.
     */
    public static Element getDocumentElement(String xml) throws SAXException, IOException
    {
        return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static DocumentBuilder newBuilder() throws SAXException
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // external entities are not resolved; the DTDs of dtd_dir are still read
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            syslog.error("newBuilder:" + e);
            throw new SAXException(e.getMessage());
        }
    }

    /**
     * Reads ext-info XML into attributes: action to oper.action, url to oper.url, need-sign to
     * req.need.sign, auxilary-doc-id to req.srv.auxilary.doc.id, the attaches' files to
     * req.file.attaches (a Vector of FileAttache) and the signers' x509-data to req.signers.x509
     * (a Vector of String[]{issuer, subject}). Absent parts give no key; null or blank text
     * gives an empty table.
     */
    public static Hashtable parseExtInfo(String extInfo) throws SAXException
    {
        Hashtable attrs = new Hashtable();
        if (extInfo == null || extInfo.trim().length() == 0)
            return attrs;
        Element root;
        try {
            root = getDocumentElement(extInfo);
        } catch (IOException e) {
            throw new SAXException(e.getMessage());
        }
        String[][] names = { {"action", "oper.action"}, {"url", "oper.url"},
                             {"need-sign", "req.need.sign"},
                             {"auxilary-doc-id", "req.srv.auxilary.doc.id"} };
        for (int i = 0; i < names.length; i++)
            if (root.hasAttribute(names[i][0]))
                attrs.put(names[i][1], root.getAttribute(names[i][0]));

        NodeList list = root.getElementsByTagName("file");
        Vector v = new Vector();
        for (int i = 0; i < list.getLength(); i++) {
            Element file = (Element) list.item(i);
            v.add(new FileAttache(file.getAttribute("file-link"),
                                  file.getAttribute("original-name"),
                                  file.getAttribute("manifest-uri")));
        }
        if (v.size() != 0)
            attrs.put("req.file.attaches", v);

        list = root.getElementsByTagName("x509-data");
        v = new Vector();
        for (int i = 0; i < list.getLength(); i++) {
            Element x509 = (Element) list.item(i);
            v.add(new String[] {x509.getAttribute("issuer-name"),
                                x509.getAttribute("subject-name")});
        }
        if (v.size() != 0)
            attrs.put("req.signers.x509", v);
        return attrs;
    }

    /**
     * Writes the attributes that parseExtInfo reads as ext-info XML. Version 2 (for the
     * application system) takes auxilary-doc-id from req.clnt.auxilary.doc.id when that is set.
     */
    public static String makeExtInfo(Hashtable attrs, int version) throws SAXException
    {
        Document doc = newBuilder().newDocument();
        Element extInfo = doc.createElement("ext-info");
        Object auxId = version == 2 && attrs.get("req.clnt.auxilary.doc.id") != null ?
                attrs.get("req.clnt.auxilary.doc.id") : attrs.get("req.srv.auxilary.doc.id");
        Object[][] names = { {"action", attrs.get("oper.action")},
                             {"url", attrs.get("oper.url")},
                             {"need-sign", attrs.get("req.need.sign")},
                             {"auxilary-doc-id", auxId} };
        for (int i = 0; i < names.length; i++)
            if (names[i][1] != null)
                extInfo.setAttribute((String) names[i][0], "" + names[i][1]);

        Collection files = (Collection) attrs.get("req.file.attaches");
        if (files != null && files.size() != 0) {
            Element attaches = doc.createElement("attaches");
            for (Iterator it = files.iterator(); it.hasNext(); ) {
                FileAttache fa = (FileAttache) it.next();
                Element file = doc.createElement("file");
                file.setAttribute("file-link", nz(fa.getLocalName()));
                file.setAttribute("original-name", nz(fa.getOriginalName()));
                file.setAttribute("manifest-uri", nz(fa.getManifestName()));
                attaches.appendChild(file);
            }
            extInfo.appendChild(attaches);
        }
        Collection signers = (Collection) attrs.get("req.signers.x509");
        if (signers != null && signers.size() != 0) {
            Element signersElement = doc.createElement("signers");
            for (Iterator it = signers.iterator(); it.hasNext(); ) {
                String[] signer = (String[]) it.next();
                Element x509 = doc.createElement("x509-data");
                x509.setAttribute("issuer-name", nz(signer[0]));
                x509.setAttribute("subject-name", nz(signer[1]));
                signersElement.appendChild(x509);
            }
            extInfo.appendChild(signersElement);
        }
        return DOMUtil.toString(extInfo);
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * Signs element detached with one key (see EDIMgr.signDetached1); ext holds ext-info
     * attributes as parseExtInfo gives them, or is null.
     */
    public static void signDetached(Writer writer, Element element, PrivateKey key,
                                    Certificate cert, Hashtable ext)
        throws IOException, GeneralSecurityException, TransformException, SAXException
    {
        ExtInf extInf = ext == null ? null : new ExtInf(makeExtInfo(ext, 1), false);
        EDIMgr.signDetached1(writer, element, new PrivateKey[] {key},
                             new Certificate[] {cert}, extInf);
    }

    /**
     * Checks a reply of the application system before the module acts on it: the application
     * data must be well-formed XML.
     */
    public static void validateReply(String appXml, Hashtable attrs)
        throws SAXException, AppmodProtocolException
    {
        if (appXml == null || appXml.trim().length() == 0)
            throw new AppmodProtocolException("Empty reply from Application System");
        try {
            getDocumentElement(appXml);
        } catch (IOException e) {
            throw new SAXException(e.getMessage());
        }
    }

    /**
     * The mode 3 document for the application system: {appData, extInfo} as
     * &lt;approot&gt;&lt;application-data&gt;appData&lt;/application-data&gt;extInfo&lt;/approot&gt;,
     * the root named by appRootElement (as Ora8ExtAppConnector writes it).
     */
    public static String formRequestMode3(String[] req)
    {
        String approot = Cfg.getProperty("appRootElement", "approot");
        return "<" + approot + "><application-data>" + req[0] + "</application-data>"
            + (req[1] == null ? "" : req[1]) + "</" + approot + ">";
    }

    /**
     * Tells whether the signed document's Reference to uri carries the zlib transform, that is
     * whether the file was signed compressed.
     */
    public static boolean hasZipTransform(byte[] signedDoc, String uri)
        throws IOException, SAXException
    {
        InputSource src = new InputSource(new ByteArrayInputStream(signedDoc));
        src.setSystemId("file:." + File.separator + Cfg.getProperty("dtd_dir", "dtd")
                        + File.separator);
        NodeList refs = newBuilder().parse(src).getElementsByTagName("Reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            if (!uri.equals(ref.getAttribute("URI")))
                continue;
            NodeList transforms = ref.getElementsByTagName("Transform");
            for (int j = 0; j < transforms.getLength(); j++)
                if (Ztransform.URI.equals(((Element) transforms.item(j)).getAttribute("Algorithm")))
                    return true;
        }
        return false;
    }

    /**
     * Writes prompt to out and reads one line from in: the password, or null when no answer
     * comes (end of input or an empty line).
     */
    public static String getPassword(InputStream in, PrintStream out, String prompt)
    {
        out.print(prompt);
        out.flush();
        try {
            String line = new BufferedReader(new InputStreamReader(in)).readLine();
            return line == null || line.length() == 0 ? null : line;
        } catch (IOException e) {
            syslog.error("getPassword:" + e);
            return null;
        }
    }

    /**
     * Removes every occurrence of part from text.
     */
    public static String remove(String text, String part)
    {
        return text.replace(part, "");
    }
}

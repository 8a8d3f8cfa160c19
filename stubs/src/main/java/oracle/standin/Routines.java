package oracle.standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Routines of the Oracle database stand-in (HSQLDB Java routines, made by Launcher): the Oracle
 * built-ins the program calls, and a plain stand-in for the application system's functions.
 * The application system keeps each request in appRequest and answers it from its content.
 * Status: 0 done, 1 data not found (the request lacks what the routine needs), 2 object locked
 * (the request's stan is taken).
 */
public class Routines
{
    /** CHECK_NLS.GET_NLS: the server's short date format. */
    public static void getNls(String[] nls)
    {
        nls[0] = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
    }

    /** DBMS_LOB.freeTemporary: the stand-in's temporary LOBs are held by the client. */
    public static void freeTemporary(Object lob)
    {
    }

    /**
     * TO_NUMBER(text, format, 'NLS_NUMERIC_CHARACTERS=''dg''') with d the decimal character and g
     * the group separator. The format is not checked.
     */
    public static BigDecimal toNumber(String text, String format, String nls)
    {
        if (text == null)
            return null;
        int q = nls.indexOf('\'');
        return new BigDecimal(text.trim().replace(nls.substring(q + 2, q + 3), "").replace(nls.charAt(q + 1), '.'));
    }

    /** ProcessXMLRequest(request, reply): a Response with the request's stan and content. */
    public static void processXMLRequest(Connection c, Integer[] status, String req, String[] reply)
        throws Exception
    {
        processXMLRequest(c, status, req, reply, null, new String[1]);
    }

    /**
     * ProcessXMLRequest(request, reply, extInfo, replyExtInfo): also the reply's ext-info, action
     * "response" with the need-sign and url of the request's.
     */
    public static void processXMLRequest(Connection c, Integer[] status, String req, String[] reply,
        String extInfo, String[] replyExtInfo) throws Exception
    {
        Element request = parse(req);
        String stan = stan(request);
        status[0] = stan == null ? 1 : keep(c, "INSERT INTO appRequest (root, stan, request) VALUES (?,?,?)",
                                            request.getTagName(), stan, req);
        if (status[0] != 0)
            return;
        Document out = request.getOwnerDocument().getImplementation().createDocument(null, "Response", null);
        Element response = out.getDocumentElement();
        response.setAttribute("stan", stan);
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
            response.appendChild(out.importNode(n, true));
        reply[0] = xml(response);

        Element ext = out.createElement("ext-info");
        ext.setAttribute("action", "response");
        Element given = extInfo == null ? null : parse(extInfo);
        for (String name : new String[] {"need-sign", "url"})
            if (given != null && given.hasAttribute(name))
                ext.setAttribute(name, given.getAttribute(name));
        replyExtInfo[0] = xml(ext);
    }

    /** ProcessXMLRegister: the Register with the applicant's clientID (the same one each time). */
    public static void processXMLRegister(Connection c, Integer[] status, String req, String[] reply)
        throws Exception
    {
        Element register = parse(req);
        NodeList applicant = register.getElementsByTagName("applicant");
        status[0] = applicant.getLength() == 0 ? 1 : 0;
        if (status[0] != 0)
            return;
        String name = applicant.item(0).getTextContent();
        keep(c, "INSERT INTO appClient (applicant) VALUES (?)", name);
        NodeList ids = register.getElementsByTagName("clientID");
        Node id = ids.getLength() != 0 ? ids.item(0)
            : applicant.item(0).getParentNode().appendChild(register.getOwnerDocument().createElement("clientID"));
        id.setTextContent(query(c, "SELECT clientID FROM appClient WHERE applicant = ?", name));
        reply[0] = xml(register);
    }

    /** saveXMLRequest(stan, document): keeps the module's document under its docID. */
    public static void saveXMLRequest(Connection c, Integer[] status, String stan, String doc)
        throws SQLException
    {
        status[0] = stan == null || doc == null ? 1
            : keep(c, "INSERT INTO appRawRequest (stan, document) VALUES (?,?)", stan, doc);
    }

    /**
     * processExtXMLRequest: the request of mode 3, &lt;root&gt;&lt;application-data&gt;request
     * &lt;/application-data&gt;ext-info&lt;/root&gt;, answered as ProcessXMLRequest does, in the same form.
     */
    public static void processExtXMLRequest(Connection c, Integer[] status, String req, String[] reply)
        throws Exception
    {
        Element root = parse(req);
        NodeList data = root.getElementsByTagName("application-data");
        Node request = data.getLength() == 0 ? null : data.item(0).getFirstChild();
        while (request != null && request.getNodeType() != Node.ELEMENT_NODE)
            request = request.getNextSibling();
        if (request == null) {
            status[0] = 1;
            return;
        }
        NodeList ext = root.getElementsByTagName("ext-info");
        String[] appData = new String[1];
        String[] extInfo = new String[1];
        processXMLRequest(c, status, xml(request), appData,
                          ext.getLength() == 0 ? null : xml(ext.item(0)), extInfo);
        if (status[0] == 0)
            reply[0] = "<" + root.getTagName() + "><application-data>" + appData[0] + "</application-data>"
                + extInfo[0] + "</" + root.getTagName() + ">";
    }

    /** ApproveArchivate(docID): 1 (approved) once the application system keeps the document. */
    public static void approveArchivate(Connection c, Integer[] status, String docID) throws SQLException
    {
        status[0] = Integer.valueOf(query(c, "SELECT COUNT(*) FROM appRawRequest WHERE stan = ?", docID));
    }

    /** The root's stan, else the first stan below it (a DeliveryFailure's Request). */
    private static String stan(Element root)
    {
        if (root.hasAttribute("stan"))
            return root.getAttribute("stan");
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).hasAttribute("stan"))
                return ((Element) all.item(i)).getAttribute("stan");
        return null;
    }

    /** Inserts a row: 0, or 2 when its key is taken. */
    private static int keep(Connection c, String sql, String... values) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setString(i + 1, values[i]);
            ps.executeUpdate();
            return 0;
        } catch (SQLIntegrityConstraintViolationException e) {
            return 2;
        }
    }

    private static String query(Connection c, String sql, String value) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, value);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static Element parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static String xml(Node node) throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}

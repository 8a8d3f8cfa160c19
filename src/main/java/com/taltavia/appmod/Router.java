/*
 * Reads one XML Document from an input stream, turns it into a Request, passes it to the
 * application manager class named by the appMgr setting, and writes a signed, unsigned or echoed
 * reply, or an error tree, to the output stream. handle drives the flow: getRequest builds the
 * Request, setClntVersion sets protocol version 1 or 2, and handleRequest sends it by type to
 * processLocal or processRegister before the reply is serialized, possibly signed with a pooled
 * certificate, and saved. Failures are caught at each level and appended as error nodes under
 * errRoot. errRoot is a Document element for version 1 and a bare DOM Document for version 2, and
 * the finally block in handle writes it whenever no reply has been written. makeErrorNode picks
 * the Code form or the fault form from the request's oper.clnt.prot.version attribute.
 * processRemote wraps a request in a new Document, posts it to a forward URL and runs the parsed
 * remote answer through processLocal.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.LogStream;
import com.taltavia.tools.Syslog;
import com.taltavia.xml.dsig.ExtInf;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.transform.Zlib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Класс реализует процедуру обработки запроса от приложения и ответа от приложения.
 * Вызов приложения выполняется через класс, заданный параметром appMgr
 * (по умолчанию ApplicationMgr).
 * Все запросы и ответы либо проходят через приложение, либо из-за ошибок
 * преобразуются в сообщения об ошибке.
 * <p>
 * Запуск: java Router file1 file2
*/

public class Router extends EDIMgr {

  /**
   * Shared by every static and instance method here; debug messages that build large strings are
   * guarded by isDebugEnabled so the text is only built when it will be logged.
   */
  private static Category syslog = Category.getInstance(Router.class.getName());

  /**
   * Reads UTF-8 lines into a buffer until a line contains the closing tag for tag, so any data
   * after that line stays unread and the stream need not end. It then parses the buffer and
   * returns the root element only if its local part equals tag, otherwise null. Example: tag
   * "Document" and input lines "<Document stan=\"7\">", "<Request/>", "</Document>" stop after the
   * third line and return the Document element. A malformed buffer makes builder.parse throw
   * SAXException to the caller.
   */
  protected static Element getRootElement(InputStream is, String tag)
      throws IOException, SAXException {
    syslog.debug("Router::getRootElement <- " + tag + ':');
    StringBuffer buf = new StringBuffer(4096);
    // Decoding is fixed to UTF-8 whatever encoding the XML declaration names, so the parser later
    // sees only characters and not the original bytes.
    BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF8"));
    String line = "";
    try {
      while ((line = in.readLine()) != null) {
        // readLine strips line terminators, so "\n" restores the line structure for the parser and
        // the debug log; a last line that had no terminator gains one too.
        buf.append(line + "\n");
        // A plain substring test: a prefixed closing tag such as "</x:Document>" does not match,
        // and reading then continues to the end of the stream.
        if (line.indexOf("</" + tag + ">") != -1) {
          break;
        }
      }
    } catch (EOFException e) {
      // EOFException is treated as the end of input; whatever was buffered so far is still parsed
      // below.
      ;
    }

    if (syslog.isDebugEnabled()) {
      syslog.debug("getRootElement:Got " + buf.length() + " character(s):\n" + buf.toString());
    }

    // Parse the result (assume it's a single XML element)
    Document document = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Both SAX features are turned off so that external general and parameter entity references
      // are not fetched while the buffer is parsed.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource src = new InputSource(new StringReader(buf.toString()));
      document = builder.parse(src);
    } catch (ParserConfigurationException e) {
      syslog.error("getRootElement:" + e);
      // Only the message of the configuration failure is kept; callers see it as an ordinary
      // SAXException.
      throw new SAXException(e.getMessage());
    }
    Element root = document.getDocumentElement();
    // The comparison uses the local part as DOMUtil returns it, so the root must match tag by that
    // part alone.
    String local = DOMUtil.getLocalPart(root);
    Element result = local.equals(tag) ? root : null;
    // On a match the method returns here, so the debug line below only runs when result is null.
    if (local.equals(tag)) {
      return root;
    }
    if (syslog.isDebugEnabled()) {
      syslog.debug("getRootElement: -> " + result);
    }
    return result;
  }

  /**
 * Обработка запроса/ответа
 * <p>
 * Возвращается запрос/ответ для пересылки через транспортный механизм или
 * <b>null</b>, если запрос нужно отказать.
 *
 * @param request - набор значений шаблонов и приложения
 * @param errRoot - компонент для сброса сообщения об ошибке
 */

  protected Request handleRequest(Request request, Node errRoot)
      throws DAOException, AppmodProtocolException, AppmodDataFormatException,
      DuplicateClientException, IOException {

    // Dispatches on the request type. "Request" and "Response" get version 1 and go to
    // processLocal, "Register" gets version 1 and goes to processRegister, the empty type gets
    // version 2 and goes to processLocal, and any other type raises AppmodProtocolException, which
    // handle reports as a protocol error.
    Request response = null;
    if (syslog.isDebugEnabled()) {
      syslog.debug("handleRequest: <- " + request);
    }
    // The first request that carries a document sets the inherited localCertificate; later
    // requests on the same instance leave it as it is.
    if (request.document != null && localCertificate == null) {
      localCertificate = request.document.getCertificate();
    }

    if (request.getType().equals("Request") ||
        request.getType().equals("Response")) {
      // The version is stored on the request so that any error node built later for it by
      // makeErrorNode takes the Code form.
      request.attrs.put("oper.clnt.prot.version", new Integer(1));
      response = processLocal(request, errRoot);
      // A null result means processLocal has already appended an error node to errRoot; returning
      // null lets handle write that tree.
      if (response == null) {
        syslog.debug("handleRequest: -> " + null);
        return null;
      }
      // A version-1 reply typed Forward is refused as a protocol error instead of being sent on;
      // processRemote is not reached from here.
      if (response.getType().equals("Forward")) {
        syslog.warn("handleRequest:Response type 'Forward' deprecated.");
        throw new AppmodProtocolException("Response type 'Forward' deprecated.");
      }
    }
    else if (request.getType().equals("Register")) {
      request.attrs.put("oper.clnt.prot.version", new Integer(1));
      response = processRegister(request, errRoot);
    }
    else if (request.getType().equals("")) {
      // Version 2 makes later error nodes for this request take the fault form, and they are
      // appended to the Document that handle swapped in as errRoot.
      request.attrs.put("oper.clnt.prot.version", new Integer(2));

      response = processLocal(request, errRoot);
      if (response == null) {
        return null;
      }
      // In version 2 the application states what to do next in oper.action; the two forwarding
      // actions end in a protocol error rather than a remote call.
      String act = (String) response.attrs.get("oper.action");
      if ("forward".equals(act) || "echo-forward".equals(act)) {
        throw new AppmodProtocolException(
            "AppSys response type 'forward', 'echo-forward' not supported yet.");
      }
    }
    else {
      // Any type other than the three handled above lands here.
      syslog.error("handleRequest:Not implemented yet:" + request);
      throw new AppmodProtocolException("Not implemented yet");
    }

    if (syslog.isDebugEnabled()) {
      syslog.debug("handleRequest: -> " + response);
    }

    return response;
  }

  /**
 *
 * Возвращает обработанный запрос, полученный от удаленной системы.
 * Обработка запроса может состоять в http POST запросе и получении ответа
 *
 */

  protected Request processRemote(Request request, Node errRoot) {
    // Builds a Document with a fresh stan around one payload, sends it to a forward URL, reads the
    // whole answer and returns it as a Request. The inner try covers building the payload, and
    // each of its failures becomes a DeliveryFailure through reportStatus. The outer try covers
    // sending, parsing and local processing, and each of its failures appends a Code node under
    // errRoot and returns null.
    String host = null;
    URL url = null;
    Socket socket = null;
    Request response = null;
    Reader reader = null;
    Writer writer = null;
    String data = null;
    // Defaults to true, so the branch without a SystemInfo element signs the Request or Response
    // element.
    boolean isSign = true;
    URLConnection conn = null;
    if (syslog.isDebugEnabled()) {
      syslog.debug("processRemote: <- " + request);
    }
    try {
    try {
      String p = null;
      String forwardUrl = null;

      // A SystemInfo element in the request form takes precedence over the forwardURL setting;
      // only its first occurrence is read.
      NodeList list = request.getDomForm().getElementsByTagName("SystemInfo");
      syslog.debug("procesRemote::DomForm=" +
                   DOMUtil.toString(request.getDomForm()));
      if (list.getLength() == 0) {
        // The forwardURL setting is consulted only when no SystemInfo element exists; otherwise
        // SystemInfo's url value is used as it is.
        forwardUrl = Cfg.getProperty("forwardURL");
      }
      else {
        Element sysinfo = (Element) list.item(0);
        forwardUrl = XmlUtils.getValue(sysinfo, "url");

        // Boolean.valueOf(String) gives true only for "true" in any case; a missing or different
        // value, null included, gives false, so a SystemInfo without isSign sends the element
        // unsigned.
        isSign = Boolean.valueOf(XmlUtils.getValue(sysinfo, "isSign")).
            booleanValue();
        syslog.debug("procesRemote:isSign=" + isSign);
      }

      if (forwardUrl == null) {
        throw new AppmodProtocolException("forwardUrl not set in SystemInfo and config file");
      }
      // A malformed URL string throws MalformedURLException, an IOException, which the inner catch
      // turns into an ERR_INVALID_DATA delivery failure.
      url = new URL(forwardUrl);

      // openConnection does not connect yet; setDoOutput has to come before getOutputStream, and
      // for HTTP it makes the request a POST.
      conn = url.openConnection();
      conn.setDoOutput(true);

      writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),
          "UTF8"));
      // The envelope is built in memory first so that, for HTTP, it can be URL-encoded as one form
      // value before anything is written to the connection.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Writer tmpWriter = new OutputStreamWriter(baos, "UTF8");
      tmpWriter.write( ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"));
      tmpWriter.write("<!DOCTYPE Document SYSTEM \"Document.dtd\">\n");
      // makeSTAN gives a new number for each call, so the outgoing stan bears no relation to the
      // stan of the incoming document.
      tmpWriter.write("<Document stan=\"" + makeSTAN() + "\">");

      // The certificate and key are fetched even when isSign is false, so a pool failure aborts an
      // unsigned send too, through the generic catch as an ERR_GATE delivery failure.
      CertificatePool pool = CertificatePool.getInstance();
      Certificate cert = pool.getCertificate();
      PrivateKey privateKey = pool.getPrivateKey(cert);

      boolean isValid = false;
      Element eReq = null;

      // The payload is looked for in a fixed order: EchoResponse, then Request, then Response;
      // each step runs only while isValid is still false, so the first tag found wins.
      if (!isValid) {
        list = request.getDomForm().getElementsByTagName("EchoResponse");
        if (list.getLength() != 0) {
          isValid = true;
          // The EchoResponse stan names a stored document, which the class named by persMgr loads
          // by reflection; a null or empty result is a protocol error.
          String resStan = ( (Element) list.item(0)).getAttribute("stan");
          String className = Cfg.getProperty("persMgr",
                                             "com.taltavia.appmod.OraPooledDBAccessMgr");
          DBAccess dbam = (DBAccess) Class.forName(className).newInstance();
          byte[] dat = dbam.getDocument(resStan);
          if (dat == null || dat.length == 0) {
            throw new AppmodProtocolException("No document with stan=" + resStan);
          }
          // The stored document's inner content is copied as it is, never re-signed, because eReq
          // stays null on this path and the signing step below is skipped.
          tmpWriter.write(keptContent(dat));
        }
      }

      if (!isValid) {
        list = request.getDomForm().getElementsByTagName("Request");
        if (list.getLength() != 0) {
          isValid = true;
          eReq = (Element) list.item(0);
        }
      }

      if (!isValid) {
        list = request.getDomForm().getElementsByTagName("Response");
        if (list.getLength() != 0) {
          isValid = true;
          eReq = (Element) list.item(0);
        }
      }

      if (!isValid) {
        // With none of the three tags present the SAXException goes to the inner catch and becomes
        // an ERR_GATE delivery failure.
        throw new
            SAXException("No Request|Response|EchoResponse.");
      }

      if (eReq != null) {
        if (isSign) {
          // The inherited sign method writes the signed form of eReq, made with the pooled key and
          // certificate, into the envelope.
          sign(tmpWriter, eReq, privateKey, cert);
        }
        else {
          tmpWriter.write(DOMUtil.toString(eReq ));
        }
      }

      tmpWriter.write("</Document>\n");
      // Closing the temporary writer flushes its UTF-8 encoder into baos; reading the bytes before
      // this could lose the tail of the envelope.
      tmpWriter.close();
      data = new String(baos.toByteArray(), "UTF8");

    }
    catch (UnknownHostException e) {
      // Every catch of the inner try returns reportStatus, which only an Application manager turns
      // into a reply, so the caller may get a non-null Request although nothing was sent.
      syslog.error("processRemote:" + e);
      return reportStatus(ERR_INVALID_DATA, e.getMessage(), request, errRoot);
    }
    catch (SecurityException e) {
      syslog.error("processRemote:" + e);
      return reportStatus(ERR_INVALID_DATA, e.getMessage(), request, errRoot);
    }
    catch (NumberFormatException e) {
      syslog.error("processRemote:" + e);
      return reportStatus(ERR_INVALID_DATA, e.getMessage(), request, errRoot);
    }
    catch (SocketException e) {
      // SocketException, UnknownHostException and UnsupportedEncodingException all extend
      // IOException, so they must come before the IOException clause to get their own codes.
      syslog.error("processRemote:" + e, e);
      return reportStatus(ERR_GATE, e.getMessage(), request, errRoot);
    }
    catch (UnsupportedEncodingException e) {
      syslog.error("processRemote:" + e);
      return reportStatus(ERR_GATE, e.getMessage(), request, errRoot);
    }
    catch (AppmodProtocolException e) {
      syslog.error("processRemote:Can't make request:" + e);
      return reportStatus(ERR_GATE, e.getMessage(), request, errRoot);
    }
    catch (SAXException e) {
      syslog.error("processRemote:Can't make request:" + e);
      return reportStatus(ERR_GATE, e.getMessage(), request, errRoot);
    }
    catch (IOException e) {
      syslog.error("processRemote:" + e, e);
      return reportStatus(ERR_INVALID_DATA, e.getMessage(), request, errRoot);
    }
    catch (Exception e) {
      syslog.error("processRemote:Can't make request:" + e, e);
      return reportStatus(ERR_GATE, e.getMessage(), request, errRoot);
    }

    // HTTP and HTTPS get a form-encoded body of the form field=value; any other protocol gets the
    // raw envelope followed by CRLF.
    if (url.getProtocol().toLowerCase().equals("http") ||
        url.getProtocol().toLowerCase().equals("https")) {
      String xmlFieldName = "xml";
      // The query of the forward URL is read as key=value pairs by turning each '&' into a line
      // break for Properties.load. Example: "?a=1&xmlFieldName=doc" becomes
      // "a=1\nxmlFieldName=doc", so the field is "doc". Without a query, or on a load failure, the
      // field stays "xml".
      String q = url.getQuery();
      if (q != null) {
        q = q.replace('&', '\n');
        try {
          Properties prop = new Properties();
          prop.load(new ByteArrayInputStream(q.getBytes()));
          xmlFieldName = prop.getProperty("xmlFieldName", "xml");
        }
        catch (IOException e1) {

        }
      }
      // for http post
      writer.write(URLEncoder.encode(xmlFieldName) + "=");
      // The envelope is percent-encoded as UTF-8, while the field name above goes through the
      // one-argument encode, which uses the platform default charset.
      writer.write(URLEncoder.encode(data, "UTF8"));
    }
    else {
      writer.write(data);
      writer.write("\r\n");
    }
    // Flushing hands the whole body to the connection; the response is requested only after this.
    writer.flush();

    // log
    AppDocumentContainer.log("processRemote: requestToRemoteSystem:\n" + data +
                             "\n");

    // Get response data.
    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
        "UTF8"));
    // The reply is read in 1024-char chunks until end of stream, so the whole remote answer is
    // held in memory before parsing.
    char[] cbuf = new char[1024];
    StringBuffer buf = new StringBuffer(4096);
    int i = 0;
    while ( (i = reader.read(cbuf)) != -1) {
      buf.append(cbuf, 0, i);
    }

    // log
    AppDocumentContainer.log("processRemote: responseFromRemoteSystem:\n" +
                             buf.toString() + "\n");

    // Parse the result (assume it's a single XML element)
    Document document = null;
    // Unlike getRootElement, a parser configuration failure here escapes the inner try and reaches
    // the outer SAXException catch as ERR_APP.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    try {
      // external entities are not resolved; the DTDs of dtd_dir are still read
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder = factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e) {
      syslog.error("Router::processRemote:" + e);
      throw new SAXException(e.getMessage());
    }
    InputSource src = new InputSource(new StringReader(buf.toString()));
    // The system id makes relative DTD references in the reply resolve under dtd_dir. Example:
    // with the default "dtd" on a system whose separator is '/', it is "file:./dtd/", so
    // "Document.dtd" resolves to "file:./dtd/Document.dtd".
    String systemId = "file:." + File.separator +
        Cfg.getProperty("dtd_dir", "dtd") + File.separator;
    src.setSystemId(systemId);
    // A parse error goes to the outer SAXException catch and becomes a Code node with ERR_APP.
    document = builder.parse(src);
    AppDocumentContainer container = new AppDocumentContainer();

    // getBytes without a charset encodes the reply with the platform default, which may differ
    // from the UTF-8 it was read as.
    container.setDraftSource(buf.toString().getBytes());
    container.setDraftDocumentElement(document.getDocumentElement());

    // Building the Request can raise signature, protocol, format, DAO and client exceptions, and
    // each has its own outer catch and error code.
    response = new Request(container);

    String respAction = (String) response.attrs.get("oper.action");

    // The Request constructor reports a repeated document by setting oper.action to
    // SaveDocumentException; it becomes an ERR_DUP_DOC Code node.
    if ("SaveDocumentException".equals(respAction)) {
      throw new DuplicateDocumentException();
    }
    // A remote reply of type Code is copied into errRoot's document as a Code element with errCode
    // and an optional errDesc, and null is returned so the caller writes it as the error tree.
    if (response.getType().equals("Code")) {
      syslog.warn("processRemote:Remote report error:" + response);
      String errCode = XmlUtils.getValue(response.getDomForm(), "errCode");
      String errDesc = XmlUtils.getValue(response.getDomForm(), "errDesc");
      Element code = errRoot.getOwnerDocument().createElement("Code");
      Element err = errRoot.getOwnerDocument().createElement("errCode");
      err.appendChild(errRoot.getOwnerDocument().createTextNode(errCode));
      code.appendChild(err);
      if (errDesc != null) {
        Element inf = errRoot.getOwnerDocument().createElement("errDesc");
        inf.appendChild(errRoot.getOwnerDocument().createTextNode(errDesc));
        code.appendChild(inf);
      }
      errRoot.appendChild(code);
      return null;
    }
    syslog.debug("processRemote:response verified.");

    // When appMgr names an ApplicationEventProcessor, the remote answer is returned without local
    // processing; a failure to load the class is ignored here and processLocal repeats the load
    // and reports it.
    try {
      String className = Cfg.getProperty("appMgr",
                                         "com.taltavia.appmod.ApplicationMgr");
      Object app = Class.forName(className).newInstance();
      if (app instanceof ApplicationEventProcessor) {
        return response;
      }
    }
    catch (Exception e) {
    }

    // Any other manager receives the remote answer through processLocal, and its result becomes
    // this method's result.
    response = processLocal(response, errRoot);
    if (syslog.isDebugEnabled()) {
      syslog.debug("processRemote: -> " + response);
    }
    return response;
  }

  catch (SAXException e) {
    // The outer catches always build the version-1 Code form, whatever protocol version the
    // request carries, and return null after appending it.
    syslog.error("processRemote:Can't get response:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_APP,
                                     e.getMessage()));
    return null;
  }
  catch (IOException e) {
    syslog.error("processRemote:Can't send/get response:" + e, e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_GATE,
                                     e.getMessage()));
    return null;
  }
  catch (AppmodProtocolException e) {
    syslog.error("processRemote:Can't get response:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_INVALID_DATA,
                                     e.getMessage()));
    return null;
  }
  catch (AppmodDataFormatException e) {
    syslog.error("processRemote:Can't get response:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_INVALID_FORMAT,
                                     e.getMessage()));
    return null;
  }
  catch (DAOException e) {
    syslog.error("processRemote:Can't get response:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_GATE,
                                     e.getMessage()));
    return null;
  }
  catch (SignatureVerifyException e) {
    syslog.error("processRemote:Can't verify signature:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), 11,
                                     e.getMessage()));
    return null;
  }
  catch (DuplicateDocumentException e) {
    syslog.error("processRemote:SECURITY ALERT.Duplicate document:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_DUP_DOC,
                                     e.getMessage()));
    return null;
  }
  catch (UnknownClientException e) {
    syslog.error("processRemote:Can't process response:" + e);
    errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_BAD_CLIENT,
                                     e.getMessage()));
    return null;
  }

}

/**
 * Получение подготовленного в Router.handle объекта Request
 *
 */

protected Request getRequest(AppDocumentContainer container, Node errRoot) {

  // Each failure of the Request constructor becomes an error node marked Initiator or Executor
  // when errRoot is given; with errRoot null the failure is only visible as the null result.
  // request is still null inside every catch, so makeErrorNode always builds the Code form here.
  Request request = null;

  try {
    request = new Request(container);
    return request;
  }
  catch (AppmodProtocolException e) {
    if (errRoot != null) {
      syslog.error("getRequest:" + e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Initiator", "Protocol Error", ERR_INVALID_DATA,
                                        e.getMessage()));
    }
  }
  catch (SignatureVerifyException e) {
    if (errRoot != null) {
      syslog.error("getRequest:" + e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Initiator", "Bad signature", ERR_SIGNATURE,
                                        e.getMessage()));
    }
  }
  catch (DAOException e) {
    if (errRoot != null) {
      // A wrapped cause supplies the message and a stack trace; with request null the Code form is
      // chosen, and it has no place for the stack text.
      Exception wre = e.getWrappedException();
      if (wre != null) {
        StringWriter strWr = new StringWriter();
        PrintWriter prWr = new PrintWriter(strWr);
        syslog.error("getRequest:" + wre, wre);
        wre.printStackTrace(prWr);
        errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                          "Executor",
                                          "Can't get data from Application System",
                                          ERR_GATE, wre.getMessage(),
                                          strWr.getBuffer().toString()));
        return null;
      }

      syslog.error("getRequest:" + e, e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Executor",
                                        "Can't get data from Application System",
                                        ERR_GATE, e.getMessage()));
    }
  }
  catch (AppmodDataFormatException e) {
    if (errRoot != null) {
      syslog.error("getRequest:" + e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Initiator", "Can't make Request", ERR_INVALID_FORMAT,
                                        e.getMessage()));
    }
  }
  catch (DuplicateDocumentException e) {
    if (errRoot != null) {
      syslog.error("getRequest:" + e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Initiator", null, ERR_DUP_DOC, e.getMessage()));
    }
  }
  catch (SAXException e) {
    if (errRoot != null) {
      syslog.error("getRequest:" + e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Initiator",
                                        "Can't parse input data",
                                        ERR_XML, e.getMessage()));
    }
  }
  catch (UnknownClientException e) {
    if (errRoot != null) {
      syslog.error("getRequest:" + e);
      errRoot.appendChild(makeErrorNode(errRoot.getOwnerDocument(), request,
                                        "Initiator",
                                        "Unknow client",
                                        ERR_BAD_CLIENT, e.getMessage()));
    }
  }
  // Reached only after a caught failure; handle returns on null and lets its finally block write
  // errRoot.
  return null;

}

/**
 * Обработка одного запроса от приложения.
 * При ошибке в выходной поток записывается сообщение об ошибке.
 *
 * @param is - байт-поток с входящими данными
 * @param os - байт-поток для ответа
 */

  public void handle(InputStream is, OutputStream os) throws IOException {
    // Создаем дерево для исспользования в обработке ошибок
    String stan = null;
    String resStan = null;
    // Used only for the XML declaration and the error tree; a successful reply is written to os
    // directly, so both streams share one byte stream in order.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
        "UTF8"));
    // Set once a reply has been written and os closed; the finally block writes the error tree
    // only while it is false.
    boolean isClosed = false;
    // Starts at 1 so the finally block can test it even when a failure comes before the version is
    // known.
    Integer version = new Integer(1);
    String extInfoString = null;

    Node errRoot = null;
    Request request = null;
    Request response = null;
    Document rep = null;
    try {
      // Выделяем первый элемент с тегом 'Document'

      writer.write("<?xml version=\"1.0\" encoding='UTF-8'?>\n");
      writer.flush();

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      // rep is a separate DOM used only for error output; in version 1 its Document element is
      // errRoot and collects the error nodes.
      rep = builder.newDocument();
      errRoot = rep.createElement("Document");

      // AppUtils reads the request as UTF-8 into a container that keeps both the raw draft bytes
      // and the parsed element.
      AppDocumentContainer container = AppUtils.getRootElement(is, "UTF8");
      AppDocumentContainer.log("handle: request:\n" +
                               new String(container.getDraftSource()) + "\n");
      Element xmlReq = container.getDraftDocumentElement();

      rep.appendChild(errRoot);

      if (xmlReq == null) {
        throw new SAXException("No Document element found.");
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Writer tmpWriter = new OutputStreamWriter(baos, "UTF8");
      // DOM getAttribute returns an empty string for a missing attribute, so the length test
      // decides whether the reply echoes a stan.
      stan = xmlReq.getAttribute("stan");
      tmpWriter.write("<Document");
      if (stan != null && stan.length() != 0) {
        tmpWriter.write(" stan=\"" + stan + '\"');
      }
      tmpWriter.write(">\n");

       // A null Request means getRequest has already put an error node into errRoot; returning
       // lets the finally block write it.
       if( (
           request = getRequest(container, errRoot)
           )==null ) {
         return;
       }

       {
         // Ошибка сохранения документа, обнаруженная при разборе запроса
         String operAction = (String) request.attrs.get("oper.action");
         syslog.debug("handle: action=" + operAction);
         // A duplicate found while parsing is reported through oper.action; for a version-2 client
         // errRoot becomes a new Document so the fault element is the whole output.
         if (operAction != null && "SaveDocumentException".equals(operAction)) {
           Integer errVersion = (Integer) request.attrs.get(
               "oper.clnt.prot.version");
           if (errVersion != null && errVersion.intValue() == 2) {
             version = errVersion;
             rep = builder.newDocument();
             errRoot = rep;
           }
           throw new DuplicateDocumentException();
         }
       }

       // setClntVersion replaces any version the constructor stored, using the request type alone.
       request = setClntVersion(request);

       version = (Integer) request.attrs.get("oper.clnt.prot.version");

       syslog.debug("handle:setClntVersion = " + version);

       // Version-2 errors are written as a bare fault element; rep is replaced as well, so
       // makeErrorNode(rep, ...) creates nodes in the Document they are appended to.
       if (version != null && version.intValue() == 2) {
         syslog.debug("handle: errRoot version = 2");
         rep = builder.newDocument();
         errRoot = rep;
       }



       // Процедура обработки запроса от приложения
       if (((response = handleRequest(request, errRoot)) == null)) {

         return;
       }

       // An EchoResponse carries in its stan the id of a stored document; that document is
       // replayed as the reply, and the files its ExtInf lists are posted again.
       if (response.getType().equals("EchoResponse")) {
         resStan = response.getDomForm().getOwnerDocument().
             getDocumentElement().
             getAttribute("stan");
         syslog.debug("handle: EchoResponse with stan " + resStan);
         String className = Cfg.getProperty("persMgr",
                                            "com.taltavia.appmod.OraPooledDBAccessMgr");
         DBAccess dbam = (DBAccess) Class.forName(className).newInstance();

         // The collection holds the document bytes first and, optionally, an ExtInf string second.
         Collection col = dbam.getDocumentAndExtInfo(resStan);
         if (col.size() == 0) {
           syslog.error("handle:No document for 'EchoResponse' with docID=" +
                        resStan);
           throw new
               AppmodProtocolException(
               "No document for 'EchoResponse' with docID=" + resStan);
         }

         ExtInf ext = null;
         Iterator it = col.iterator();
         byte[] data = (byte[]) it.next();
         if (it.hasNext()) {
           ext = new ExtInf( (String) it.next(), false);
           FilePoster fp = new FilePoster();
           Properties fileTable = ext.getFileTable();
           Enumeration names = fileTable.propertyNames();
           while (names.hasMoreElements()) {
             String uriName = (String) names.nextElement();
             syslog.debug("handle: uriName= " + uriName);
             String fileLink = fileTable.getProperty(uriName);
             URL url = new URL(uriName);
             String recoverUrl = url.getProtocol() + "://" + url.getHost() +
                 (url.getPort() == -1 ? "" : (":" + url.getPort()));
             String path = url.getPath();
             if (path != null) {
               recoverUrl += url.getPath();
             }
             syslog.debug("handle:urlPath=" + recoverUrl);
             // When the stored document holds a zip transform for this URI, the file is first
             // compressed to a ".z" file next to it, posted, then deleted; a failed delete only
             // logs a warning.
             boolean toZip = AppUtils.hasZipTransform(data, uriName);
             if (toZip) { // if we must compress file with 'zlib' technology
               syslog.debug("handle:zip file");
               Zlib.zip(fileLink, fileLink + ".z");
               fp.recover(new File(fileLink + ".z"), recoverUrl, uriName);

               File f = new File(fileLink + ".z");
               if (!f.delete()) {
                 syslog.warn(
                     "handle: Can't delete temp zip file:" + fileLink +
                     ".z");
               }
             }
             else {
               fp.recover(new File(fileLink), recoverUrl, uriName);
             }
           }
         }
         // The stored bytes go out unchanged after the declaration, and isClosed stops the finally
         // block from adding an error tree.
         baos.close();
         tmpWriter.close();
         os.write(data);
         os.flush();
         os.close();
         AppDocumentContainer.log("handle: [echo]reply:\n" + new String(data) +
                                  "\n");
         isClosed = true;
         return;

       }
       // Only "no", in any case, gives an unsigned reply; a missing value, null included, takes
       // the signed branch.
       String needSign = (String) response.attrs.get("req.need.sign");
       syslog.debug("handle: repCLNTVersion " +
                    response.attrs.get("oper.clnt.prot.version"));
       syslog.debug("handle: repSRVVersion " +
                    response.attrs.get("oper.srv.prot.version"));

       // The unsigned reply is a new Document without the stan attribute, so the envelope started
       // in baos is dropped.
       if ("no".equalsIgnoreCase(needSign)) {
         baos.close();
         tmpWriter.close();
         syslog.debug("handle:notSigned reply");

         ByteArrayOutputStream notSignedBaos = new ByteArrayOutputStream();
         OutputStreamWriter notSignedWriter = new OutputStreamWriter(
             notSignedBaos, "UTF8");
         notSignedWriter.write("<Document>" +
                               DOMUtil.toString(response.getDomForm()) +
                               "</Document>");
         notSignedWriter.close();
         byte[] reply = notSignedBaos.toByteArray();

         os.write(reply);
         os.close();
         AppDocumentContainer.log("handle: [notSigned]reply:\n" +
                                  new String(reply) + "\n");
         isClosed = true;
       }
       else {
         //signed reply

         if (request.document != null) {
           // Signing happens only when the request arrived as a signed document; the reply
           // certificate is selected to match the key algorithm and algorithm of the client's
           // certificate.
           CertificateSelector certType = new CertificateSelector(request.
               document.getCertificate().getKeyAlgorithmName(),
               request.document.getCertificate().getAlgorithmName());

           CertificatePool pool = CertificatePool.getInstance();
           Certificate cert = pool.getCertificate(certType);
           PrivateKey privateKey = pool.getPrivateKey(cert);
           // check selected certificate

           String certIss = "" + ( (X509Certificate) cert).getIssuerDN();
           String certSubj = "" + ( (X509Certificate) cert).getSubjectDN();
           syslog.debug("handle: CertificateSelector issuer=" + certIss +
                        ", subject=" + certSubj);
           // Only the first listed signer is checked; each entry is an issuer and subject pair,
           // compared to the selected certificate ignoring case, and a mismatch becomes an
           // Executor error.
           Collection signers = (Collection) response.attrs.get("req.signers.x509");
           if (signers != null) {
             syslog.debug("handle: signers size:" + signers.size());
             String[] signer = (String[]) signers.iterator().next();
             if (!certIss.equalsIgnoreCase(signer[0]) ||
                 !certSubj.equalsIgnoreCase(signer[1])) {
               throw new DAOException(
                   "Signer's certificate(s) not found: issuer=[" +
                   signer[0] + "], subject=[" + signer[1] + "]");
             }
           }

           PrivateKey[] keys = {
               privateKey};
           X509Certificate[] certs = {
               (X509Certificate)cert};

           if (syslog.isDebugEnabled()) {
             syslog.debug("handle: response extInf=" +
                          response.getExtInf());
             syslog.debug("handle: response extInfo=" + response.getExtInfo());
           }
           // The response's ExtInf is rebuilt from its attrs before signing, so the signed
           // extension data reflects the attrs as they stand now.
           response.extInf =
               new ExtInf(AppUtils.makeExtInfo(response.attrs,
                                               1), false);
           ExtInf extInf = response.getExtInf();
           // The inherited signDetached writes the signed response into the envelope after the
           // opening Document tag.
           signDetached(tmpWriter,
                        response.getDomForm(), keys, certs,
                        extInf);
           // extInfoString is set only on this branch and stays null when the form is written
           // unsigned.
           extInfoString = extInf.toString();

           syslog.debug("handle: extInfoString = " + extInfoString);
         } else
           DOMUtil.write(tmpWriter,
                         response.getDomForm());
         tmpWriter.write("</Document>\n");
         tmpWriter.close();

         syslog.debug("handle:response OPER_ACTION  = " +
                      response.attrs.get("oper.action"));
         syslog.debug("handle:response SRV AUX_DOC_ID = " +
                      response.attrs.get(
             "req.srv.auxilary.doc.id"));

         String aux_doc_id = (String) response.attrs.get(
             "req.srv.auxilary.doc.id");
         String act = (String) response.attrs.get("oper.action");

         boolean areadySaved = false;

         // The reply bytes hold the Document envelope only; the XML declaration has already gone
         // out through writer.
         byte[] reply = baos.toByteArray();

         // A "response" action with a server aux id and a signed request saves the reply and links
         // its new id to that aux id. A persMgr class that doesn't support the link only logs a
         // warning, and the save still counts as done.
         if ("response".equals(act) && aux_doc_id != null &&
             aux_doc_id.length() != 0 && request.document!=null) {

           String trueDocID = saveReply(reply, request.document.getCertificates(),
                                        extInfoString);

           // saveReply returns null on any failure, which here fails the whole reply as a protocol
           // error.
           if (trueDocID == null) {
             throw new AppmodProtocolException(
                 "Can't save response from Application System.");
           }

           syslog.debug("handle:saveRep docID = " + trueDocID);

           String className = Cfg.getProperty("persMgr",
                                              "com.taltavia.appmod.OraPooledDBAccessMgr");
           DBAccess dbam = (DBAccess) Class.forName(className).newInstance();

           try {
             dbam.updateDocumentID(trueDocID, aux_doc_id);
           }
           catch (SQLException ex) {
             ex.printStackTrace();
             throw new DAOException(ex);
           }
           catch (UnsupportedOperationException ex1) {
             syslog.warn(
                 "Class " + className +
                 " doesn't not support save 'response' operation");

           }

           syslog.debug("handle:save response passed");
           areadySaved = true;
         }

         // The container records the outgoing reply bytes as its app source before they are
         // written.
         container.setAppSource(reply);
         os.write(reply);
         os.close();
         AppDocumentContainer.log("handle: [signed]reply:\n" +
                                  new String(reply) + "\n");
         isClosed = true;

         // Еще одно сохранение ответа, если задан параметр saveReply
         if (Cfg.getProperty("saveReply", "false").equals("true")) {
           if (response.isNeedSignature() && !areadySaved && request.document!=null) {
             saveReply(reply, request.document.getCertificates(), extInfoString);
           }
         }
       }
     }
      catch (SAXException e) {
        // Each catch builds its node in rep, using request, which may be null, so makeErrorNode
        // falls back to the Code form when the request was never built.
        syslog.error("handle:" + e, e);
        errRoot.appendChild(makeErrorNode(rep, request, "Initiator",
                                          "Can't parse input data", ERR_XML,
                                          e.getMessage()));
      }
      catch (DAOException e) {

        // если из приложения
        Exception wre = e.getWrappedException();
        // A wrapped cause supplies the message and stack trace, and the stack appears only in the
        // version-2 fault form.
        if (wre != null) {
          StringWriter strWr = new StringWriter();
          PrintWriter prWr = new PrintWriter(strWr);

          syslog.error("handle:" + wre, wre);

          wre.printStackTrace(prWr);
          errRoot.appendChild(makeErrorNode(rep, request, "Executor",
                                            "Can't get data from Application System",
                                            ERR_GATE, wre.getMessage(),
                                            strWr.getBuffer().toString()));
        }
        else {
          syslog.error("handle:" + e, e);

          errRoot.appendChild(makeErrorNode(rep, request, "Executor",
                                            "Can't get data from Application System",
                                            ERR_GATE, e.getMessage()));
        }
      }
      catch (AppmodDataFormatException e) {
        syslog.error("handle:Data format error:" + e);
        errRoot.appendChild(makeErrorNode(rep, request, "Initiator",
                                          "Can't make Request", ERR_INVALID_FORMAT,
                                          e.getMessage()));
      }
      catch (AppmodProtocolException e) {
        syslog.error("handle:Protocol error:" + e);
        errRoot.appendChild(makeErrorNode(rep, request, "Initiator",
                                          "Protocol Error", ERR_INVALID_DATA, e.getMessage()));
      }
      catch (DuplicateDocumentException e) {
        syslog.error("handle:Duplicate document:" + e);
        errRoot.appendChild(makeErrorNode(rep, request, "Initiator", null, ERR_DUP_DOC,
                                          e.getMessage()));
      }
      catch (DuplicateClientException e) {
        syslog.error("handle:Duplicate certificate found:" + e);
        errRoot.appendChild(makeErrorNode(rep, request, "Initiator",
                                          "Duplicate certificate", ERR_DUP_CLIENT,
                                          e.getMessage()));
      }
      catch (IOException e) {
        syslog.error("Router::handle:" + e, e);
        errRoot.appendChild(makeErrorNode(rep, request, "Executor",
                                          "Input/Output Error", ERR_GATE,
                                          e.getMessage()));
      }
      catch (Exception e) {
        syslog.error("handle:" + e, e);
        errRoot.appendChild(makeErrorNode(rep, request, "Executor",
                                          "General error", ERR_GATE, e.getMessage()));
      }
      finally {
        // When no reply was written, the error tree follows the declaration, even if it holds no
        // error node; failures while writing it are ignored.
        if (!isClosed) {
          // stan is echoed only in version 1; the version test also keeps the Element cast off the
          // Document that errRoot is in version 2.
          if (stan != null && stan.length() != 0 &&
              version.intValue() == 1) {
            ( (Element) errRoot).setAttribute("stan", stan);
          }
          try {
            DOMUtil.write(writer, errRoot);
            writer.flush();
            writer.close();
          }
          catch (Exception pe) {
          }
        }
      }
    }

  /**
 * Обработка объекта запроса
 * <p>
 * Возвращается запрос/ответ для пересылки через транспортный механизм или
 * <b>null</b>, если запрос нужно отказать.
 *
 * @param request - набор значений шаблонов и приложения
 * @param errRoot - компонент для сброса сообщения об ошибке
 */

  protected Request processLocal(Request request, Node errRoot) throws
      DAOException
  {
    Subject client = null;
    Object app = null;
    Request response = null;
    if (syslog.isDebugEnabled()) {
      syslog.debug("processLocal: <- " + request);
    }
    // Loads the appMgr class anew on each call. An Application receives the child form and ExtInf
    // as strings through processXmlData. An ApplicationEventProcessor first receives a
    // RequestEvent and falls back to processXmlEvent when that call is unsupported.
    try {
      String className = Cfg.getProperty("appMgr",
                                         "com.taltavia.appmod.ApplicationMgr");

      app = Class.forName(className).newInstance();
      if (request.document != null) {

        request.addSignerInfo(client);

        // With transferXMLRequest set to true, an Application gets the raw UTF-8 document under
        // its doc id before processing; the event-processor branch does nothing with it.
        if (Cfg.getProperty("transferXMLRequest", "false").equalsIgnoreCase(
            "true")) {
          if (app instanceof Application) {
            ( (Application) app).saveRawData("" + request.document.getDocID(),
                                             new String(request.document.getDocument(),
                "UTF8"));
          }
          else if (app instanceof ApplicationEventProcessor) {

          }
        }
      }
      // The ExtInf is cloned and turned into text, so the application receives a string and the
      // request's own ExtInf object is not passed on.
      String extInfo = request.getExtInf() == null ? null :
          "" + request.getExtInf().clone();

      String child = request.getChildForm();

      if (app instanceof Application) {
        response = new Request( ( (Application) app).processXmlData(child,
            extInfo), null);
      }
      else if (app instanceof ApplicationEventProcessor) {

        // CLIENT -> SERVER

        if (extInfo != null) {
          try {
            // Здесь parseExtInfo запишет клиенсткие параметры
            request.attrs.putAll(AppUtils.parseExtInfo(extInfo));
            syslog.debug("processLocal:clone  attrs.size() =  " +
                         request.attrs.size());

          }
          catch (SAXException ex) {
            syslog.error("processLocal:Can't parse self's ExtInfo:" + ex);
            throw new AppmodDataFormatException("::Router:" + ex);
          }
        }

        //Генерим атрибуты серверного носителя
        request.attrs.put("oper.srv.prot.version", new Integer(2));
        if (request.document != null && request.document.getDocID() != null) {
          request.attrs.put("req.clnt.auxilary.doc.id",
                            request.document.getDocID());
        }

        // Создание и посылка запроса в приложение

        try {
          // Request to RequestEvent, processEvent, AppExtEvent and back to a Request; an
          // echo-response action is reduced to an EchoResponse element whose stan is the server
          // aux id, which handle later uses to load the stored document.
          RequestEvent requestEvent = Request.makeRequestEvent(request);
          // SERVER -> APPLICATION
          AppExtEvent appExtEvent = ( (ApplicationEventProcessor) app).
              processEvent(requestEvent);

          Request req2 = new Request(appExtEvent);

          String action = (String) req2.attrs.get("oper.action");
          if ("echo-response".equals(action)) {
            String auxilary_doc_id = (String) req2.attrs.get(
                "req.srv.auxilary.doc.id");
            return new Request("<EchoResponse stan=\"" + auxilary_doc_id +
                               "\"/>", null);
          }
          else {
            if (syslog.isDebugEnabled()) {
              syslog.debug("processLocal:responseAppEvent->Request = " + req2);
            }

            // APPLICATION -> SERVER

            AppUtils.validateReply(req2.getChildForm(), req2.attrs);

            return req2;
          }
        }
        catch (UnsupportedOperationException ex) {
        }
        catch (NoSuchMethodError err) {
        }

        try { // fallback to processXmlEvent
          // The fallback exchanges string pairs: the child form and an ExtInfo built from attrs go
          // out, and the reply must have at least two entries, the form and its ExtInfo.
          String[] req = {
              child,
              AppUtils.makeExtInfo(request.attrs, 2)};
          String[] reply = ( (ApplicationEventProcessor) app).processXmlEvent(req);
          if (reply == null || reply.length < 2) {
            throw new
                AppmodProtocolException(
                "Invalid reply from Application System (NULL or bad length)");
          }
          Hashtable attrs = AppUtils.parseExtInfo(reply[1]);
          // APPLICATION -> SERVER

          AppUtils.validateReply(reply[0], attrs);
          String action = (String) attrs.get("oper.action");
          if ("echo-response".equals(action)) {
            String auxilary_doc_id = (String) attrs.get(
                "req.srv.auxilary.doc.id");
            response = new Request("<EchoResponse stan=\"" + auxilary_doc_id +
                                   "\"/>", null);
          }
          else {
            // Any other action turns the reply pair itself into the Request.
            response = new Request(reply, null);
          }
        }
        catch (UnsupportedOperationException ex) {
          // Reaching this means neither processEvent nor processXmlEvent is usable, which is
          // reported as a protocol error.
          throw new
              AppmodProtocolException(
              "Application Manager can't send request to Application System");
        }
        catch (NoSuchMethodError err) {
          throw new
              AppmodProtocolException(
              "Application Manager can't send request to Application System");
        }
        // SERVER -> CLIENT
      }
    }
    catch (SAXException e) {
      syslog.error("processLocal:Invalid data format from app. system:" + e, e);
      // errRoot may be the Document used in version 2 or an element, and a DOM Document has no
      // owner document, so the Document itself is used to create the node.
      errRoot.appendChild(makeErrorNode(errRoot instanceof Document ? (Document) errRoot
                                        : errRoot.getOwnerDocument(), request, "Executor",
                                        "Invalid data format from app. system.",
                                        ERR_APP, e.getMessage()));
      return null;
    }
    catch (AppmodProtocolException e) {
      syslog.error("processLocal:" + e);
      errRoot.appendChild(makeErrorNode(errRoot instanceof Document ? (Document) errRoot
                                        : errRoot.getOwnerDocument(), request, "Executor",
                                        "Protocol error", ERR_PROT, e.getMessage()));
      return null;
    }
    catch (UnknownClientException ex) {
      syslog.error("processLocal:Unknown client:" + ex);
      errRoot.appendChild(makeErrorNode(errRoot instanceof Document ? (Document) errRoot
                                        : errRoot.getOwnerDocument(), request, "Initiator",
                                        "Unknown Client", ERR_BAD_CLIENT, ex.getMessage()));
      return null;
    }
    catch (LinkageError e) {
      // LinkageError, for example a class that fails to initialize, and every other failure below
      // become DAOException, which handle reports as an Executor gate error.
      syslog.error("processLocal:can't init application manager:" + e, e);
      throw new DAOException(e.getMessage());
    }
    catch (ClassNotFoundException e) {
      syslog.error("processLocal:can't find application manager:" + e);
      throw new DAOException(e.getMessage(), e);
    }
    catch (Exception e) {
      syslog.error("processLocal:exception:" + e, e);
      throw new DAOException(e.getMessage(), e);
    }
    if (syslog.isDebugEnabled()) {
      syslog.debug("processLocal: -> " + response);
    }
    return response;
  }

  /**
 * Обработка запроса на регистрацию
 * <p>
 * Возвращается запрос/ответ для пересылки через транспортный механизм или
 * <b>null</b>, если запрос нужно отказать.
 *
 * @param request - набор значений шаблонов и приложения
 * @param errRoot - компонент для сброса сообщения об ошибке
 */

  protected static Request processRegister(Request request, Node errRoot) throws
      DAOException, AppmodDataFormatException, IOException,
      DuplicateClientException, AppmodProtocolException {
    // Only the first child of the form is checked; it must be a NewClientRequest element, and the
    // reply comes from ClientRegistry. Rejections are Code nodes, since Register requests are
    // always version 1.
    NodeList regList = request.getDomForm().getChildNodes();
    if (regList.getLength() == 0) {
      syslog.error("processRegister:No valid format.");
      errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_PROT,
                                       "Not allowed"));
      return null;
    }
    else {
      String local = DOMUtil.getLocalPart( (Element) regList.item(0));
      if (!local.equals("NewClientRequest")) {
        syslog.error("processRegister:No NewClientRequest found.");
        errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_PROT,
                                         "Not allowed:" + local));
        return null;
      }
      else {
        return ClientRegistry.request(request);
      }
    }
  }

  /**
   * Parses the reply bytes, wraps them with the client certificates and ExtInfo in an EDIDocument,
   * saves it, sets its status to 0, stores that status and returns its doc id. Any failure is
   * logged and gives null.
   */
  protected String saveReply(byte[] data, AppCertificate[] certs,
                             String extInfo) {
    syslog.debug("saveReply: <-");
    try {
      ObjectMgr objMgr = new ObjectMgr();
      AppDocumentContainer container =
          AppUtils.getRootElement(new ByteArrayInputStream(data), "UTF8");
      EDIDocument inDoc = null;

      try {
        inDoc = new EDIDocument(container,
                                certs, extInfo);

      }
      catch (Exception e) {
        syslog.error("::Router:Can't create document:" + e);
        // Any constructor failure is rethrown as a format error, which the outer catch turns into
        // the null result.
        throw new AppmodDataFormatException(e.getMessage());
      }
      objMgr.saveDocument(inDoc);
      inDoc.setStatus(0);
      objMgr.updateDocumentStatus(inDoc);
      return inDoc.getDocID();
    }
    catch (Exception e) {
      syslog.error("saveReply:" + e);
      return null;
    }
  }

  /**
   * Builds a DeliveryFailure for the application: a Code with errCode and an optional errDesc,
   * then the original Request element. Example: code 5 with desc "x" gives
   * "<DeliveryFailure><Code><errCode>5</errCode><errDesc>x</errDesc></Code><Request…/></DeliveryFailure>".
   * Only an Application receives it; otherwise null is returned without an error node.
   */
  protected Request reportStatus(int errCode, String errDesc, Request request,
                                 Node errRoot) {
    Object app = null;
    Request response = null;
    try {
      String className = Cfg.getProperty("appMgr",
                                         "com.taltavia.appmod.ApplicationMgr");

      app = Class.forName(className).newInstance();
      StringBuffer buf = new StringBuffer();
      buf.append("<DeliveryFailure><Code><errCode>").append(errCode);
      buf.append("</errCode>");
      if (errDesc != null) {
        // errDesc is appended as raw text, so any markup characters in it become part of the XML.
        buf.append("<errDesc>").append(errDesc).append("</errDesc>");
      }
      buf.append("</Code>");
      Node requestNode = request.getDomForm().getElementsByTagName("Request").item(0);
      buf.append(XmlUtils.toString(requestNode));
      buf.append("</DeliveryFailure>");
      if (app instanceof Application) {
        response = new Request( ( (Application) app).processXmlData(buf.
            toString(), request.getExtInfo()), null);
      }
      else if (app instanceof ApplicationEventProcessor) {

      }
    }
    catch (SAXException e) {
      syslog.error("reportStatus:Invalid data format from app. system:" + e);
      errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_APP,
                                       "Invalid data format from app. system."));
      return null;
    }
    catch (AppmodProtocolException e) {
      syslog.error("reportStatus:" + e);
      errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_PROT,
                                       e.getMessage()));
      return null;
    }
    catch (LinkageError e) {
      // Manager loading failures append a Code node but fall through to return response, which is
      // still null.
      syslog.error("reportStatus:can't init application manager:" + e, e);
      errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_GATE,
                                       e.getMessage()));
    }
    catch (ClassNotFoundException e) {
      syslog.error("reportStatus:can't find application manager:" + e);
      errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_GATE,
                                       e.getMessage()));
    }
    catch (Exception e) {
      syslog.error("reportStatus:can't instanciate application manager:" + e, e);
      errRoot.appendChild(makeCodeNode(errRoot.getOwnerDocument(), ERR_GATE,
                                       e.getMessage()));
    }

    return response;
  }

  /**
   * Seeds a new Random with the thread's hash code plus the current time in ms and returns its
   * first int in decimal, which may be negative, for example "-1734". Two calls on one thread
   * within the same millisecond give the same value.
   */
  protected static String makeSTAN() {
    long seed = Thread.currentThread().hashCode() + new Date().getTime();
    Random rnd = new Random(seed);
    return "" + rnd.nextInt();
  }

  /** A kept document's content, without its XML declaration and its own Document element. */
  static String keptContent(byte[] dat) throws UnsupportedEncodingException {
    String kept = new String(dat, "UTF8");
    // Takes the text between the first '>' after "<Document" and the last "</Document>". Example:
    // "<?xml version=\"1.0\"?><Document stan=\"5\"><Request/></Document>" gives "<Request/>".
    // Without a closing Document tag, substring throws StringIndexOutOfBoundsException.
    return kept.substring(kept.indexOf('>', kept.indexOf("<Document")) + 1, kept.lastIndexOf("</Document>"));
  }

  /**
   * Command-line use: handles one document from an input file into an output file.
   */
  public static void main(String[] args) {
    try {
      if (args.length < 2) {
        System.err.println("");
        System.err.println("Usage: Router <input_file> <output_file>");
        System.err.println("");
        System.exit(1);
      }

      String infile = args[0];
      String outfile = args[1];
      // stderr is redirected to Router.log before processing, so the stack trace printed in the
      // catch also ends up there.
      System.setErr(new LogStream("Router.log"));
      // A DEBUG system property takes precedence over the DEBUG setting, and the value must parse
      // as an int.
      Syslog.setLevel(Integer.parseInt(System.getProperty("DEBUG", Cfg.getProperty("DEBUG", "0"))));
      // The security provider is registered before handle, so the signing and verification inside
      // it can use that provider.
      java.security.Security.addProvider(new com.taltavia.gss.Ftc());
      (new Router()).handle(new FileInputStream(infile),
                            new FileOutputStream(outfile));
      // exit(0) runs only on success; after an exception main just returns.
      System.exit(0);
    }
    catch (Exception e) {
      e.printStackTrace();
      syslog.error("main" + e, e);
    }
  }

  /**
   * Builds the version-1 error shape
   * <Code><errCode>n</errCode><errDesc>MODNAME:msg</errDesc></Code>; errDesc is left out when msg
   * is null. Example: MODNAME "gw", code 3, msg "timeout" gives errCode "3" and errDesc
   * "gw:timeout".
   */
  protected static Element makeCodeNode(Document doc, int errno, String msg) {
    Element code = doc.createElement("Code");
    Element err = doc.createElement("errCode");
    err.appendChild(doc.createTextNode("" + errno));
    code.appendChild(err);
    if (msg != null) {
      Element inf = doc.createElement("errDesc");
      inf.appendChild(doc.createTextNode(Cfg.getProperty("MODNAME", "") + ':' +
                                         msg));
      code.appendChild(inf);
    }
    return code;
  }

  /**
   * Builds the version-2 fault. faultcode is the applicationEnvironment setting joined to suffix
   * by ':', faultstring is empty and faultactor is a fixed prefix ending in MODNAME. detail holds
   * a common-detail element whose code and message attributes carry errno and msg.
   */
  protected Element makeFaultNode(Document doc, String errno, String msg,
                                  String suffix) {
    Element fault = doc.createElement("fault");
    Element faultcode = doc.createElement("faultcode");

    String env = Cfg.getProperty("applicationEnvironment", "") + ":" +
        suffix;

    faultcode.appendChild(doc.createTextNode(env));

    Element faultstring = doc.createElement("faultstring");
    faultstring.appendChild(doc.createTextNode(""));

    Element faultactor = doc.createElement("faultactor");

    String act = "http://www.appvendor.example/appmod#2.0?" +
        Cfg.getProperty("MODNAME", "");

    faultactor.appendChild(doc.createTextNode(act));

    Element detail = doc.createElement("detail");
    Element common_detail = doc.createElement("common-detail");
    // xmlns is set with setAttribute as a plain attribute rather than through the namespace-aware
    // DOM calls.
    common_detail.setAttribute("xmlns", "http://www.appvendor.example/common-detail");
    common_detail.setAttribute("code", errno);
    common_detail.setAttribute("message", msg);
    detail.appendChild(common_detail);

    fault.appendChild(faultcode);
    fault.appendChild(faultstring);
    fault.appendChild(faultactor);
    fault.appendChild(detail);
    return fault;
  }

  protected Element makeFaultNode(Document doc, int errno, String msg,
                                  String suffix) {
    // Formats the int code in decimal and builds the fault with the String overload.
    return makeFaultNode(doc, "" + errno, msg, suffix);
  }

  /**
   * Like the suffix form, but takes faultcode and faultstring separately; a null faultstring
   * becomes an empty text node.
   */
  protected Element makeFaultNode(Document doc, String faultcode,
                                  String faultstring, String errno,
                                  String msg) {
    Element fault = doc.createElement("fault");
    Element fcode = doc.createElement("faultcode");

    String env = Cfg.getProperty("applicationEnvironment", "") + ":" +
        faultcode;
    fcode.appendChild(doc.createTextNode(env));
    Element fstring = doc.createElement("faultstring");

    String fs = faultstring == null ? "" : faultstring;
    fstring.appendChild(doc.createTextNode(fs));

    Element faultactor = doc.createElement("faultactor");
    String act = "http://www.appvendor.example/appmod#2.0?" +
        Cfg.getProperty("MODNAME", "");

    faultactor.appendChild(doc.createTextNode(act));

    Element detail = doc.createElement("detail");
    Element common_detail = doc.createElement("common-detail");
    common_detail.setAttribute("xmlns", "http://www.appvendor.example/common-detail");
    common_detail.setAttribute("code", errno);
    common_detail.setAttribute("message", msg);
    detail.appendChild(common_detail);

    fault.appendChild(fcode);
    fault.appendChild(fstring);
    fault.appendChild(faultactor);
    fault.appendChild(detail);
    return fault;
  }

  /**
   * Adds an error-stack element inside common-detail holding the stack text, or an empty string
   * when errStack is null.
   */
  protected Element makeFaultNode(Document doc, String faultcode, String
                                  faultstring, String errno,
                                  String msg, String errStack) {
    Element fault = doc.createElement("fault");
    Element fcode = doc.createElement("faultcode");

    String env = Cfg.getProperty("applicationEnvironment", "") + ":" +
        faultcode;
    fcode.appendChild(doc.createTextNode(env));
    Element fstring = doc.createElement("faultstring");
    String fs = faultstring == null ? "" : faultstring;
    fstring.appendChild(doc.createTextNode(fs));

    Element faultactor = doc.createElement("faultactor");
    String act = "http://www.appvendor.example/appmod#2.0?" +
        Cfg.getProperty("MODNAME", "");

    faultactor.appendChild(doc.createTextNode(act));

    Element detail = doc.createElement("detail");
    Element common_detail = doc.createElement("common-detail");
    common_detail.setAttribute("xmlns", "http://www.appvendor.example/common-detail");
    common_detail.setAttribute("code", errno);
    common_detail.setAttribute("message", msg);

    Element error_stack = doc.createElement("error-stack");
    String errStackString = errStack == null ? "" : errStack;
    error_stack.appendChild(doc.createTextNode(errStackString));

    common_detail.appendChild(error_stack);

    detail.appendChild(common_detail);

    fault.appendChild(fcode);
    fault.appendChild(fstring);
    fault.appendChild(faultactor);
    fault.appendChild(detail);
    return fault;
  }

  protected Element makeFaultNode(Document doc, String faultcode,
                                  String faultstring, int errno, String msg) {
    // Formats the int code in decimal and uses the five-argument String overload.
    return makeFaultNode(doc, faultcode, faultstring, "" + errno, msg);
  }

  /**
   * Chooses the error shape by the request's oper.clnt.prot.version: a null request, a missing
   * attribute or a value of 1 gives the Code form, and any other value gives a fault. Example:
   * version 2, faultcode "Initiator" and applicationEnvironment "env" give faultcode text
   * "env:Initiator".
   */
  protected Element makeErrorNode(Document doc, Request request,
                                  String faultcode,
                                  String faultstring, int errno, String msg) {

    int version = 1;
    if (request != null) {
      Integer v = (Integer) request.attrs.get("oper.clnt.prot.version");
      version = request == null ? 1 : ( (v != null) ? v.intValue() : 1);
    }

    if (version == 1) {
      return makeCodeNode(doc, errno, msg);
    }
    else {
      return makeFaultNode(doc, faultcode, faultstring, errno, msg);
    }
  }

  /**
   * The same choice as above; the stack text appears only in the fault form, and the Code form
   * drops it.
   */
  protected Element makeErrorNode(Document doc, Request request,
                                  String faultcode,
                                  String faultstring, int errno, String msg,
                                  String errStack) {

    int version = 1;
    if (request != null) {
      Integer v = (Integer) request.attrs.get("oper.clnt.prot.version");
      version = request == null ? 1 : ( (v != null) ? v.intValue() : 1);
    }

    if (version == 1) {
      return makeCodeNode(doc, errno, msg);
    }
    else {
      return makeFaultNode(doc, faultcode, faultstring, "" + errno, msg,
                           errStack);
    }
  }

  /**
   * Request, Response, EchoResponse and Register types get version 1; every other type, the empty
   * one included, gets version 2. The early return for Register gives the same result as the
   * shared return.
   */
  private Request setClntVersion(Request request) {
    if (request.getType().equals("Request") ||
        request.getType().equals("Response") ||
        request.getType().equals("EchoResponse")) {
      request.attrs.put("oper.clnt.prot.version", new Integer(1));
    }
    else if (request.getType().equals("Register")) {
      request.attrs.put("oper.clnt.prot.version", new Integer(1));
      return request;
    }
    else {
      request.attrs.put("oper.clnt.prot.version", new Integer(2));
    }
    return request;
  }

}

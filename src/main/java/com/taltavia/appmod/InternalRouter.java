/*
 * Receives an XML request on an internal port, forwards it to a remote peer over a URL connection,
 * and writes the peer's answer or an XML fault back to the caller in the configured encoding.
 * handle parses the request and tags it as protocol version 1 or 2. A version 1 request has a
 * Forward root, which is wrapped in a Document element. A version 2 request takes its attributes
 * from an ext-info element. handle passes the request through handleRequest to processRemote,
 * which posts an envelope holding a signed, plain or stored payload and interprets the peer's
 * reply. Failures are stored as fault nodes, built in the rep document, in the errRoot field,
 * which handle's finally block serializes to the caller. getRootElementFromIS is a separate helper
 * that reads just enough lines of a stream to hold one root element and parses them.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.SignatureVerifyException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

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
 * Bank client request hadler. <br>
 * <br>
 * Provides internal bank-side server port for processing requests from bank
 * insiders.<br>
 */
public class InternalRouter extends Router {
	private static Category syslog = Category
			.getInstance(InternalRouter.class.getName());
	/**
	 * Name of the root element under which faults are collected for version 1 (Forward) requests;
	 * version 2 faults go straight into the reply document.
	 */
	public static final String DELIVERY_FAILURE = "DeliveryFailure";
	/**
	 * Root element of response document.
	 */
	private Node errRoot = null;
	/**
	 * Replying document.
	 */
	private Document rep;
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taltavia.appmod.Router#handle(java.io.InputStream,
	 *      java.io.OutputStream)
	 */
	public void handle(final InputStream is, final OutputStream os)
			throws IOException {
		Subject client = null;
		String stan = null; // received identifier
		String resStan = null; // outgoing identifier
		// The same encoding, UTF8 by default, is used both to read the request and to write the
		// reply, so the client must use it in both directions.
		String enc = Cfg.getProperty("internalPortEncoding", "UTF8");
		// initialise output stream
		Writer writer = null;
		String act = null;
		Element sketch = null;
		NodeList extInfo = null;
		Integer reqVersion = null;
		// Protocol attributes for this request; for a Forward root it ends up holding only the
		// version marker, for other roots it is replaced by the map parsed from ext-info.
		Hashtable attrs = new Hashtable();
		AppDocumentContainer container = null;
		try {
			// open the stream with appropriate encoding
			writer = new BufferedWriter(new OutputStreamWriter(os, enc));
			// A fresh reply document is built on every call and kept in the rep field, where
			// processRemote also creates its fault nodes.
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// build replying document
			rep = builder.newDocument();
			// extract request body Element
			container = AppUtils.getRootElement(is, enc);
			Element xmlReq = container.getDraftDocumentElement();
			// log request
			AppDocumentContainer.log("handle: request:\n"
					+ new String(container.getDraftSource()) + "\n");
			// A missing root element ends in the SAXException handler below and yields an ERR_XML
			// fault.
			if (xmlReq == null)
				throw new SAXException("No input root element found.");
			// Compatibble with version 1 & 2
			act = DOMUtil.getLocalPart(xmlReq);
			// Version 1: the Forward element is moved under a new Document element created in the
			// request's own document, and that wrapper becomes the draft root handed to
			// getRequest.
			if (act.equals("Forward")) {
				syslog.debug("handle: '" + act + "' element");
				attrs.put("oper.srv.prot.version", new Integer(1));
				sketch = xmlReq.getOwnerDocument().createElement("Document");
				sketch.appendChild(xmlReq);
				errRoot = rep.createElement(InternalRouter.DELIVERY_FAILURE);
				rep.appendChild(errRoot);
			} else {
				syslog.debug("handle: '" + act + "' element");
				// Version 2: the first ext-info descendant carries routing attributes such as
				// oper.action, oper.url and req.need.sign, which are parsed into a fresh map and
				// tagged with version 2.
				extInfo = xmlReq.getElementsByTagName("ext-info");
				if (extInfo == null)
					throw new SAXException(
							"InternalRouter::handle:No Forward/ext-info element found ");
				String extInfoString = DOMUtil.toString(extInfo.item(0));
				if (syslog.isDebugEnabled())
					syslog.debug("handle: extInfo.item(0) " + extInfoString);
				attrs = AppUtils.parseExtInfo(extInfoString);
				attrs.put("oper.srv.prot.version", new Integer(2));
				syslog.debug("handle: new action = "
						+ attrs.get("oper.action"));
				sketch = xmlReq;
				// For version 2 the fault target is the reply document itself rather than a
				// wrapper element.
				errRoot = rep;
			}
			// update root element
			container.setDraftDocumentElement(sketch);
			// parse the request and [hopefully] get Request object
			Request request = getRequest(container, errRoot);
			// When no Request comes back, nothing is written here and the client receives only
			// what the finally block writes from errRoot.
			if (request != null) {
				// A parsed Request with no attributes takes the map built above; this is how the
				// version marker reaches handleRequest and the version check below.
				if (request.attrs.size() == 0)
					request.attrs = attrs;
				// here it comes - go for it
				Request response = handleRequest(request, errRoot);
				// A null response means processRemote has already replaced errRoot with a fault
				// node.
				if (response != null) {
					// A response that carries a document is treated as signed: its document ID is
					// exposed as the stan attribute, and the signer is described either by the
					// mapped application user or by the certificate's issuer and subject names.
					if (response.document != null) {
						syslog.debug("handle: signed document");
						response.getDomForm().setAttribute("stan",
								"" + response.document.getDocID());
						// With mapClient left at its default of true, the certificate is looked up
						// through ObjectMgr and the client's application user ID is exposed; any
						// other value exposes issuerDN and subjectDN instead.
						if (Cfg.getProperty("mapClient", "true").equals("true")) {
							client = (new ObjectMgr())
									.findClientByCertificate(response.document
											.getCertificate());
							// let's give a chance to the appl to identyfie a user
							response.getDomForm().setAttribute(
									"clientIdentifier",
									client.getApplicationUserID());
						} else {
							response.getDomForm().setAttribute(
								"issuerDN",
								response.document.getCertificate()
									.getIssuerName());
							// Both branches of this algorithm check write the certificate subject
							// name.
							if (response.document.getCertificate()
									.getAlgorithmName().equalsIgnoreCase(
											"MD5withSKS"))
								response
										.getDomForm()
										.setAttribute(
												"subjectDN",
												response.document
														.getCertificate()
														.getSubjectName());
							else
								response
										.getDomForm()
										.setAttribute(
												"subjectDN",
												response.document
														.getCertificate()
														.getSubjectName());
						}
					} else {
						// Identity attributes are kept only on signed replies; any that are
						// present on an unsigned one are removed.
						syslog.debug("handle: not signed document");
						response.getDomForm().removeAttribute("subjectDN");
						response.getDomForm().removeAttribute("issuerDN");
						response.getDomForm().removeAttribute(
								"clientIdentifier");
					}
					// repVersion is only logged; the reply format is chosen by the version
					// recorded on the request.
					Integer repVersion = (Integer) response.attrs
							.get("oper.clnt.prot.version");
					reqVersion = (Integer) request.attrs
							.get("oper.srv.prot.version");
					syslog.debug("handle: reqVersion = " + reqVersion
							+ " repVersion = " + repVersion);
					// Version 2 reply: the document ID travels in ext-info as
					// req.clnt.auxilary.doc.id. The stan and identity attributes set above are
					// stripped again, so the application data goes out bare next to the ext-info
					// string.
					if (reqVersion != null
							&& reqVersion.intValue() == 2) {
						String dId = null;
						// reply STAN
						if (response.document != null)
							dId = response.document.getDocID();
						if (dId != null)
							response.attrs.put(
									"req.clnt.auxilary.doc.id",
									dId);
						String replyExtInfo = AppUtils.makeExtInfo(
								response.attrs, 2);
						response.getDomForm().removeAttribute("stan");
						response.getDomForm().removeAttribute("subjectDN");
						response.getDomForm().removeAttribute("issuerDN");
						response.getDomForm()
								.removeAttribute("clientIdentifier");
						String appData = DOMUtil.toString(response.getDomForm());
						container.setAppSource(appData.getBytes());
						String[] toWriter = { appData, replyExtInfo };
						// formRequestMode3 joins the application data and the ext-info into the
						// single reply text.
						writer.write(AppUtils.formRequestMode3(toWriter));
						writer.flush();
						writer.close();
					} else {
						// reply original signed document
						String repl = DOMUtil.toString(response.getDomForm());
						// Version 1 reply: the DOM form is sent as it is, including its stan and
						// identity attributes, and then logged.
						writer.write(repl);
						writer.flush();
						writer.close();
						AppDocumentContainer
								.log("handle: reply:\n" + repl + "\n");
					}
				}
			}
		} catch (SAXException e) {
			// Each handler replaces errRoot with a fault node built in rep, which the finally
			// block then sends.
			syslog.error("handle:" + e, e);
			errRoot = makeFaultNode(rep, ERR_XML, e.getMessage(), "Initiator");
		} catch (DAOException e) {
			// A DAOException that wraps a cause produces a detailed fault carrying code 30, the
			// cause's message and its full stack trace; a bare one falls back to an ERR_GATE
			// fault.
			Exception wre = e.getWrappedException();
			if (wre != null) { // a wrapped exception is present
				StringWriter strWr = new StringWriter();
				PrintWriter prWr = new PrintWriter(strWr);
				wre.printStackTrace(prWr);
				// 'logMsg', 'errorMsg', 'errorCode', 'descr', 'detailMsg'
				syslog.error("handle:" + wre, wre);
				errRoot = makeFaultNode(rep, "Can't get Request",
						e.getMessage(), "30",
						wre.getMessage(), strWr.getBuffer().toString());
			} else {
				syslog.error("handle:" + e, e);
				errRoot = makeFaultNode(rep, ERR_GATE, e.getMessage(), "Initiator");
			}
		} catch (AppmodDataFormatException e) {
			syslog.error("handle:Data format error:" + e, e);
			errRoot = makeFaultNode(rep, ERR_INVALID_FORMAT, e.getMessage(), "Initiator");
		} catch (AppmodProtocolException e) {
			syslog.error("handle:Protocol error:" + e, e);
			errRoot = makeFaultNode(rep, ERR_INVALID_DATA, e.getMessage(), "Initiator");
		} catch (DuplicateClientException e) {
			syslog.error("handle:Duplicate certificate found:" + e, e);
			errRoot = makeFaultNode(rep, ERR_DUP_CLIENT, e.getMessage(), "Initiator");
		} catch (IOException e) {
			syslog.error("handle:" + e, e);
			errRoot = makeFaultNode(rep, ERR_GATE, e.getMessage(), "Initiator");
		} catch (Exception e) {
			syslog.error("handle:" + e, e);
			errRoot = makeFaultNode(rep, ERR_GATE, e.getMessage(), "Initiator");
		} finally {
			// this must be run by all process execution branches
			try {
				// Runs on every path. On error paths it sends the fault node in errRoot. After a
				// successful reply the writer is already closed, so this write throws and the
				// empty catch discards it, as it also does when the writer could never be opened.
				writer.write(DOMUtil.toString(errRoot));
				writer.write("\n");
				writer.flush();
				writer.close();
			} catch (Exception ee) {
			}
		}
	}
	/**
	 * Returns the request unchanged.
	 */
	protected Request processLocal(Request request, Node errRoot)
			throws DAOException {
		return request;
	}
	/**
	 * Routes a parsed request by its type and protocol version. Each accepted route ends in
	 * processRemote; every other combination raises AppmodProtocolException, which handle turns
	 * into an ERR_INVALID_DATA fault.
	 */
	protected Request handleRequest(Request request, Node errRoot)
			throws DAOException, AppmodProtocolException,
			AppmodDataFormatException, DuplicateClientException, IOException {
		Request response = null;
		// log
		if (syslog.isDebugEnabled())
			syslog.debug("handleRequest: <- " + request);
		Integer srvVersion = (Integer) request.attrs
				.get("oper.srv.prot.version");
		String action = (String) request.attrs.get("oper.action");
		// The first signed request seen while the static EDIMgr.localCertificate is unset fixes
		// that certificate; later requests leave it alone.
		syslog.debug("handleRequest: srvVersion: " + srvVersion);
		// It adds certificate into EDIMgr
		if (request.document != null
				&& EDIMgr.localCertificate == null)
			EDIMgr.localCertificate = request.document.getCertificate();
		// A request of type Forward (version 1) is forwarded whatever its attributes say; a
		// version 2 request needs oper.action set to forward or echo-forward.
		if (request.getType().equals("Forward"))
			// oper.srv.prot.version == 1 if Forward in request
			response = processRemote(request);
		else if (srvVersion != null
				&& srvVersion.intValue() == 2) {
			if (action != null
					&& (action.equals("forward") || action
							.equals("echo-forward")))
				response = processRemote(request);
			else
				throw new AppmodProtocolException("Not implemented yet");
		} else {
			// it's either a reply from our request or a malformed element
			syslog.error("handleRequest:Not implemented yet:" + request);
			throw new AppmodProtocolException("Not implemented yet");
		}
		// log
		if (syslog.isDebugEnabled())
			syslog.debug("handleRequest: -> " + response);
		return response;
	}
	/**
	 * Builds a Code status document and parses it into a Request; for errCode 5 and errDesc "x"
	 * the text is <Code><errCode>5</errCode><errDesc>x</errDesc></Code>. If this fails, a code
	 * node is appended to the given errRoot.
	 */
	protected Request reportStatus(final int errCode, final String errDesc,
			final Request request, Node errRoot) {
		Request response = null;
		StringBuffer buf = new StringBuffer();
		try {
			buf.append("<Code>");
			buf
					.append("<errCode>")
					.append(errCode)
					.append("</errCode>");
			if (errDesc != null) {
				buf.append("<errDesc>").append(errDesc).append("</errDesc>");
			}
			buf.append("</Code>");
			response = new Request(buf.toString(), null);
		} catch (SAXException e) {
			// it could come from wrong request format processing - a parsing error
			syslog.error("reportStatus:Can't parse data: [" + buf.toString()
					+ "]:" + e);
			errRoot.appendChild(Router.makeCodeNode(errRoot.getOwnerDocument(),
					ERR_GATE, "Can't parse data."));
			return null;
		} catch (AppmodProtocolException e) {
			syslog.error("reportStatus:" + e);
			errRoot
					.appendChild(Router.makeCodeNode(
							errRoot.getOwnerDocument(),
							ERR_PROT, e
							.getMessage()));
			return null;
		} catch (Exception e) {
			syslog.error("reportStatus:can't instanciate application manager:"
					+ e, e);
			// This handler does not return early, but response is still null because the Request
			// constructor did not complete.
			errRoot.appendChild(Router.makeCodeNode(errRoot.getOwnerDocument(),
					ERR_GATE, e
							.getMessage()));
		}
		return response;
	}
	/**
	 * Forwards one request to the peer at oper.url, or at the configured forwardURL, and
	 * interprets the answer. Failures in each step are stored in the errRoot field as fault nodes
	 * built in rep and are signalled by returning null.
	 */
	protected Request processRemote(Request request) {
		Hashtable attrs = request.attrs;
		syslog.debug("processRemote: <- action="
				+ request.attrs.get("oper.action"));
		String action = (String) request.attrs
				.get("oper.action");
		// Only an action spelled exactly Forward is handed to Router's own processRemote with the
		// current errRoot; the checks below compare forward and echo-forward ignoring case.
		if (action != null && action.equals("Forward"))
			return super.processRemote(request, errRoot);
		// ID of a stored document: echo-forward requires it, and forward rejects it.
		String auxilary_doc_id = (String) attrs
				.get("req.srv.auxilary.doc.id");
		// create connection and stream
		String host = null;
		URL url = null;
		Socket socket = null;
		Request response = null;
		Reader reader = null;
		Writer writer = null;
		String data = null;
		// Signing is on by default; only an explicit oper.url lets req.need.sign turn it off.
		boolean isSign = true;
		URLConnection conn = null;
		try {
			String p = null;
			String forwardUrl = null;
			// parse url for forwarding request
			Element root = request.getDomForm();
			if (syslog.isDebugEnabled())
				syslog.debug("procesRemote:DOM="
						+ DOMUtil.toString(request.getDomForm()));
			String extInfoUrl = (String) attrs
					.get("oper.url");
			if (extInfoUrl == null) {
				forwardUrl = Cfg.getProperty("forwardURL");
				if (forwardUrl == null)
					throw new AppmodProtocolException(
							"No forwardURL param in Cfg file ");
			} else {
				forwardUrl = extInfoUrl;
				// Whenever oper.url is given, req.need.sign is read as well. Any value other than
				// yes, ignoring case, sends the request unsigned, and a missing value ends in the
				// generic handler as an ERR_GATE fault.
				String needSign = (String) attrs
						.get("req.need.sign");
				isSign = needSign.equalsIgnoreCase("yes");
				syslog.debug("procesRemote:isSign=" + isSign);
			}
			// make a connection and open a writer for outgoing data
			url = new URL(forwardUrl);
			// The connection is opened and its output writer prepared before the body is built,
			// but nothing is sent until the second try block.
			conn = url.openConnection();
			conn.setDoOutput(true);
			writer = new BufferedWriter(new OutputStreamWriter(conn
					.getOutputStream(), "UTF8"));
			// write data out
			{
				// The outgoing body is built in memory as UTF-8: an XML declaration, a Document
				// element with a fresh stan from Router.makeSTAN, one payload, and the closing
				// tag.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Writer tmpWriter = new OutputStreamWriter(baos, "UTF8");
				tmpWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				tmpWriter
						.write("<Document stan=\"" + Router.makeSTAN()
								+ "\">");
				// The pool's certificate and its private key are fetched on every call, even when
				// the payload will not be signed.
				CertificatePool pool = CertificatePool.getInstance();
				Certificate cert = pool.getCertificate();
				PrivateKey privateKey = pool.getPrivateKey(cert);
				boolean isValid = false;
				Element eReq = null;
				// For echo-forward the payload is the stored document, read by auxilary_doc_id
				// through the DBAccess class named by persMgr; eReq stays null, so nothing else is
				// added.
				if (!isValid
						&& action != null
						&& action
								.equalsIgnoreCase("echo-forward")) {
					isValid = true;
					if (auxilary_doc_id == null
							|| auxilary_doc_id.length() == 0)
						throw new AppmodProtocolException(
								"auxilary-doc-id attribute not set");
					String className = Cfg.getProperty("persMgr",
							"com.taltavia.appmod.OraPooledDBAccessMgr");
					DBAccess dbam = (DBAccess) Class.forName(className)
							.newInstance();
					byte[] dat = dbam.getDocument(auxilary_doc_id);
					if (dat == null || dat.length == 0)
						throw new AppmodProtocolException(
								"No document with auxilary_doc_id="
										+ auxilary_doc_id);
					tmpWriter.write(keptContent(dat));
				}
				// For other actions the request element is the first element child of
				// application-data, whether application-data is the root itself or its first
				// descendant of that name.
				if (!isValid) {
					if (DOMUtil.getLocalPart(root).equals(
							"application-data")) {
						// first element child is the request
						for (Node n = root.getFirstChild();; n = n
								.getNextSibling()) {
							if (n.getNodeType() == Element.ELEMENT_NODE) {
								eReq = (Element) n;
								break;
							}
						}
					} else {
						NodeList appList = root.getElementsByTagName("application-data");
						if (appList == null)
							throw new AppmodProtocolException(
									"Invalid request format, no application-data tag");
						eReq = (Element) appList.item(0);
						if (eReq == null)
							throw new AppmodProtocolException(
									"Invalid request format");
						if (eReq.getChildNodes().getLength() >= 1) {
							// first element child is the request
							eReq = (Element) XmlUtils.getFirstChildElement(eReq);
						}
					}
					// Forward without a stored document ID is the only other accepted case;
					// forward with an ID, and any other action, are rejected below.
					if (action != null
							&& action
									.equalsIgnoreCase("forward")
							&& (auxilary_doc_id == null || auxilary_doc_id.length() == 0))
						isValid = true;
				}
				if (!isValid
						&& action != null
						&& action
								.equalsIgnoreCase("forward")
						&& auxilary_doc_id != null
						&& auxilary_doc_id.length() != 0)
					throw new AppmodProtocolException(
							"request type 'forward' with save document not supported yet");
				if (!isValid)
					throw new SAXException("No forward|echo-forward.");
				// With isSign set, the element is written through EDIMgr.sign with the pool's key
				// and certificate; otherwise it is serialized plainly.
				if (eReq != null)
					if (isSign)
						EDIMgr.sign(tmpWriter, eReq, privateKey, cert);
					else
						tmpWriter.write(DOMUtil.toString(eReq));
				tmpWriter.write("</Document>\n");
				tmpWriter.close();
				// The finished body is decoded back from UTF-8 so that it can be URL-encoded or
				// written as text below.
				data = new String(baos.toByteArray(), "UTF8");
			}
		} catch (UnknownHostException e) {
			// Failures while building the body are mapped to fault nodes in rep by exception type;
			// each handler stores its node in errRoot and returns null.
			syslog.error("processRemote:" + e);
			errRoot = makeFaultNode(rep,
					"Executor.Config", "Can't connect to peer",
					ERR_INVALID_DATA, e.getMessage());
			return null;
		} catch (SecurityException e) {
			syslog.error("processRemote:" + e);
			errRoot = makeFaultNode(rep,
					"Server.Authentication", "Can't process data from peer",
					ERR_INVALID_DATA, e.getMessage());
			return null;
		} catch (NumberFormatException e) {
			syslog.error("processRemote:" + e);
			errRoot = makeFaultNode(rep,
					ERR_INVALID_DATA, e.getMessage(),
					"Initiator");
			return null;
		} catch (SocketException e) {
			syslog.error("processRemote:" + e, e);
			errRoot = makeFaultNode(rep,
					"Executor.System", "Can't get data from peer",
					ERR_INVALID_DATA, e.getMessage());
			return null;
		} catch (UnsupportedEncodingException e) {
			syslog.error("processRemote:" + e);
			errRoot = makeFaultNode(rep,
					ERR_GATE, e.getMessage(),
					"Executor");
			return null;
		} catch (AppmodProtocolException e) {
			syslog.error("processRemote:Can't make request:" + e);
			errRoot = makeFaultNode(rep,
					ERR_APP, e.getMessage(),
					"Initiator");
			return null;
		} catch (SAXException e) {
			syslog.error("processRemote:Can't make request:" + e);
			errRoot = makeFaultNode(rep,
					ERR_GATE, e.getMessage(),
					"Initiator");
			return null;
		} catch (IOException e) {
			syslog.error("processRemote:" + e, e);
			errRoot = makeFaultNode(rep,
					ERR_INVALID_DATA, e.getMessage(),
					"Initiator");
			return null;
		} catch (Exception e) {
			syslog.error("processRemote:Can't make request:" + e, e);
			errRoot = makeFaultNode(rep,
					ERR_GATE, e.getMessage(),
					"Initiator");
			return null;
		}
		// send request
		try {
			// HTTP and HTTPS peers receive a form field whose name defaults to xml; any other
			// protocol receives the raw document followed by CRLF.
			if (url.getProtocol().toLowerCase().equals("http")
					|| url.getProtocol().toLowerCase().equals("https")) {
				String xmlFieldName = "xml";
				String q = url.getQuery();
				if (q != null) {
					// Turning & into newlines lets Properties read the query as key=value lines.
					// For example, a=1&xmlFieldName=doc gives the field name doc, and the body
					// then starts with doc=%3C%3Fxml.
					q = q.replace('&', '\n');
					try {
						Properties prop = new Properties();
						prop
								.load(new ByteArrayInputStream(q
										.getBytes()));
						xmlFieldName = prop.getProperty("xmlFieldName", "xml");
					} catch (IOException e) {
					}
				}
				writer.write(URLEncoder.encode(xmlFieldName) + "=");
				writer.write(URLEncoder.encode(data, "UTF8"));
			} else {
				writer.write(data);
				writer.write("\r\n");
			}
			writer.flush();
			AppDocumentContainer.log("processRemote: requestToRemoteSystem:\n" + data + "\n");
			reader = new BufferedReader(new InputStreamReader(conn
					.getInputStream(), "UTF8"));
			// The whole reply is read in 1024-character chunks before any parsing starts.
			char[] cbuf = new char[1024]; // buffer for data
			StringBuffer buf = new StringBuffer(4096); // whole data
			int i = 0; // number of characters read
			while ((i = reader.read(cbuf)) != -1) {
				buf.append(cbuf, 0, i);
			}
			AppDocumentContainer.log("processRemote: responseFromRemoteSystem:\n" + 
					buf.toString() + "\n");
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setValidating(false);
			DocumentBuilder builder = null;
			try {
				// external entities are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				syslog.error("processRemote:" + e);
				throw new SAXException(e.getMessage());
			}
			InputSource src = new InputSource(new StringReader(buf.toString()));
			Document document = builder.parse(src);
			AppDocumentContainer container = new AppDocumentContainer();
			// The parsed reply and its raw bytes go into a new container, from which the response
			// Request is built.
			container.setDraftDocumentElement(document.getDocumentElement());
			container.setDraftSource(buf.toString().getBytes());
			response = new Request(container);
			Integer repVersion = (Integer) response.attrs
					.get("oper.srv.prot.version");
			// A reply that carries version 2 is checked against the request's attributes by
			// AppUtils.validateReply before it is used.
			if (repVersion != null
					&& repVersion.intValue() == 2) {
				String appData = DOMUtil.toString(response.getDomForm());
				AppUtils.validateReply(appData, request.attrs);
			}
			// A reply whose type is neither Code nor fault is a normal answer and is returned to
			// handle.
			if (!response.getType().equals("Code")
					&& !response.getType().equals("fault")) {
				if (syslog.isDebugEnabled())
					syslog.debug("processRemote: -> " + response);
				return response;
			}
			Integer reqVersion = (Integer) request.attrs
					.get("oper.srv.prot.version");
			String repAction = (String) response.attrs
					.get("oper.action");
			// For version 1 requests, a Code reply's root element becomes errRoot as it is.
			// Otherwise the fault's common-detail code attribute and its faultstring text are
			// turned into a code node in rep.
			if (reqVersion != null
					&& reqVersion.intValue() == 1) {
				if (repAction.equalsIgnoreCase("Code")) {
					errRoot = document.getDocumentElement();
					return null;
				} else {
					Element commonDetail = (Element) document
							.getElementsByTagName("common-detail").item(0);
					String faultCode = commonDetail.getAttribute("code");
					String faultMessage = commonDetail.getAttribute("message");
					Node fS = document.getElementsByTagName("faultstring")
							.item(0);
					String faultString = DOMUtil
							.getStringValue((Element) fS);
					errRoot = Router.makeCodeNode(rep, new Integer(
							faultCode), faultString);
					return null;
				}
			} else if (response.getType().equals("Code")) {
				// A Code reply to a later-version request carries errCode and errDesc elements;
				// these become a fault node whose last argument is empty, where other faults pass
				// Initiator.
				String errCode = DOMUtil.getStringValue((Element) (document
						.getElementsByTagName("errCode")).item(0));
				String errDesc = DOMUtil.getStringValue((Element) (document
						.getElementsByTagName("errDesc")).item(0));
				errRoot = makeFaultNode(rep, new Integer(errCode)
						.intValue(), errDesc, "");
				return null;
			}
			// This is request as reply case, something like reverse connection
			// and we must pass on in opposite direction;
			// version == 2
			syslog.debug("processRemote: errCase 2");
			// The fault reply is re-encoded in the same mode-3 form as a version 2 reply and
			// parsed again, so that its root can serve as errRoot.
			String replyExtInfo = AppUtils.makeExtInfo(response.attrs,
					2);
			response.getDomForm().removeAttribute("subjectDN");
			response.getDomForm().removeAttribute("issuerDN");
			response.getDomForm().removeAttribute("clientIdentifier");
			String appData = DOMUtil.toString(response.getDomForm());
			String[] toWriter = { appData, replyExtInfo };
			String errDoc = AppUtils.formRequestMode3(toWriter);
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				syslog.error("processRemote:" + e, e);
				throw new SAXException(e.getMessage());
			}
			src = new InputSource(new StringReader(errDoc));
			document = builder.parse(src);
			errRoot = document.getDocumentElement();
			return null;
		} catch (SAXException e) { // parsing error
			// Reply-stage failures map to their own fault codes; DuplicateDocumentException uses
			// the literal code 104.
			syslog.error("processRemote:Can't get response:" + e);
			errRoot = makeFaultNode(rep,
					ERR_APP, e.getMessage(),
					"Initiator");
			return null;
		} catch (IOException e) {
			syslog.error("processRemote:Can't send/get response:" + e, e);
			errRoot = makeFaultNode(rep,
					ERR_GATE, e.getMessage(),
					"Executor");
			return null;
		} catch (AppmodProtocolException e) {
			syslog.error("processRemote:Can't get response:" + e);
			errRoot = makeFaultNode(rep,
					ERR_INVALID_DATA, e.getMessage(),
					"Initiator");
			return null;
		} catch (AppmodDataFormatException e) {
			syslog.error("processRemote:Can't get response (data format):" + e);
			errRoot = makeFaultNode(rep,
					ERR_INVALID_FORMAT, e
							.getMessage(), "Initiator");
			return null;
		} catch (DAOException e) {
			// As in handle, a DAOException with a wrapped cause yields a detailed fault with code
			// 30 and the cause's stack trace.
			Exception wre = e.getWrappedException();
			if (wre != null) { // a wrapped exception is present
				StringWriter strWr = new StringWriter();
				PrintWriter prWr = new PrintWriter(strWr);
				wre.printStackTrace(prWr);
				// 'logMsg', 'errorMsg', 'errorCode', 'descr', 'detailMsg'
				syslog.error("handle:" + wre, wre);
				errRoot = makeFaultNode(rep, "Can't get Response",
						e.getMessage(),
						"30", wre.getMessage(), strWr.getBuffer().toString());
			} else {
				syslog.error("processRemote:Can't get response:" + e, e);
				errRoot = makeFaultNode(rep,
						ERR_GATE, e.getMessage(),
						"Executor");
			}
			return null;
		} catch (SignatureVerifyException e) {
			syslog.error("processRemote:Can't verify signature:" + e);
			errRoot = makeFaultNode(rep,
					ERR_SIGNATURE, e.getMessage(),
					"Initiator");
			return null;
		} catch (DuplicateDocumentException e) {
			syslog.error("processRemote:SECURITY ALERT!!! Duplicate document:"
					+ e);
			errRoot = makeFaultNode(rep,
					104, e
							.getMessage(), "Initiator");
			return null;
		} catch (UnknownClientException e) {
			syslog.error("processRemote:Can't process response:" + e);
			errRoot = makeFaultNode(rep,
					ERR_BAD_CLIENT, e
							.getMessage(), "Initiator");
			return null;
		}
	}
	/**
	 * Gets the prepared root element out of the given stream.
	 * 
	 * @param is -
	 *            input stream
	 * @param enc -
	 *            input stream encoding
	 * @return Response DOM
	 * @throws IOException -
	 *             if some IO problems occur
	 * @throws SAXException -
	 *             if request document is invalid or request is invalid
	 */
	public static AppDocumentContainer getRootElementFromIS(InputStream is,
			String enc) throws IOException, SAXException {
		// Only the container's draft source and draft element are filled in here.
		AppDocumentContainer container = new AppDocumentContainer();
		Element response = null;
		syslog.debug("getRootElementFromIS: <- enc=" + enc);
		// need to read the first line after the XML declaration and DOCTYPE to know a root element
		StringBuffer buf = new StringBuffer(4096);
		BufferedReader in = new BufferedReader(new InputStreamReader(is, enc));
		String line = null;
		// Empty lines before the root are dropped without being kept. A line of spaces is not
		// empty, so it ends this loop and then yields no token below.
		do {
			line = in.readLine();
			// the XML declaration and DOCTYPE are kept, the root element is on a later line
			if (line != null && (line.startsWith("<?") || line.startsWith("<!")))
				buf.append(line + "\n");
		} while (line != null && (line.length() == 0 || line.startsWith("<?") || line.startsWith("<!")));
		if (line == null)
			throw new IOException(
					"InternalRouter IOException: unexpected end of stream");
		// The root name is the first token after splitting on <, space, / and >, with any prefix
		// before the first colon kept apart. For <ns:Forward stan="1"> this gives ns and Forward,
		// so the closing tag sought is </ns:Forward>.
		StringTokenizer st = new StringTokenizer(line, "< />");
		// A line made only of those delimiter characters returns null instead of a container.
		if (!st.hasMoreTokens())
			return null;
		String strEl = st.nextToken();
		String ns = null;
		int i = 0;
		if ((i = strEl.indexOf(":")) != -1) {
			ns = strEl.substring(0, i);
			strEl = strEl.substring(i + 1);
		}
		buf.append(line + "\n");
		String str;
		// If the closing tag is on the opening line, this loop is skipped; otherwise lines are
		// appended until one contains the closing tag or the stream ends. A self-closing root such
		// as <a/> never matches, so reading continues to the end of the stream.
		if (line.indexOf("</"
				+ (ns == null ? "" : ns + ":")
				+ strEl + ">") == -1)
			do {
				if (line
						.indexOf("</"
								+ (ns == null ? ""
										: ns + ":")
								+ strEl
								+ ">") != -1)
					break;
				line = in.readLine();
				buf.append(line + "\n");
			} while (line != null);
		// Trimming drops the trailing newline; the draft source bytes use the platform default
		// charset rather than enc.
		str = buf.toString().trim();
		container.setDraftSource(str.getBytes());
		if (syslog.isDebugEnabled())
			syslog.debug("getRootElementFromIS:Got " + str.length()
					+ " character(s):\n" + str);
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// external entities are not resolved; the DTDs of dtd_dir are still read
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource src = new InputSource(new StringReader(str));
			/// Added for DTD support (used for substitute entities)
			String systemId =
					"file:."
					+ File.separator
					+ Cfg.getProperty("dtd_dir",
							"dtd"
					) + File.separator;
			// Relative references, such as a DOCTYPE system ID, resolve against the dtd_dir
			// directory; with the default value and / as the separator, the base is file:./dtd/.
			src.setSystemId(systemId);
			document = builder.parse(src);
		} catch (ParserConfigurationException e) {
			syslog.error("getRootElementFromIS:" + e);
			throw new SAXException(e.getMessage());
		}
		// Text that is not well-formed makes parse throw a SAXException; otherwise the parsed root
		// becomes the container's draft element.
		response = document.getDocumentElement();
		container.setDraftDocumentElement(response);
		if (syslog.isDebugEnabled())
			syslog.debug("getRootElementFromIS: -> " + response);
		return container;
	}
}

/*
 * Turns a message from a client or the application system into a parsed DOM form (domForm), its
 * text form (childForm) and a string-keyed attribute table (attrs). The string constructor is the
 * base step: it normalizes the text, adds an XML declaration and a DOCTYPE chosen by the root
 * element, parses it with a pooled builder, and classifies the root with setType. The other
 * constructors pick an element from an application event or a document container and re-parse it
 * through the string constructor. For a signed container they also verify the signature, record
 * certificates and signed objects in attrs, save the document and add signer attributes.
 * makeRequestEvent later reads those attrs entries back into a RequestEvent.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.gss.SKSCertificate;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.ExtInf;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyMS;
import com.taltavia.xml.util.CacheResolver;
import com.taltavia.xml.util.XMLParserPool;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Request implements AppConstants
{
  // Статические поля и константы.
  private static Category syslog = Category.getInstance(Request.class.getName());
  private static CacheResolver resolver = new CacheResolver();
  
  /**
   * Status codes go through setStatus only; no constructor assigns status, so it starts at the int
   * default 0, which equals STATUS_CREATED.
   */
  public static final int STATUS_AUTHORIZED = 1;
  /** Требуется синхронизация. */
  public static final int STATUS_NEED_SYNC = 2;
  public static final int STATUS_DONE = 3;
  public static final int STATUS_SYNCED = 4;
  /** Запрос создан. */
  public static final int STATUS_CREATED = 0;
  /**
   * The TYPE_ values are root-element local names matched by setType and by the DOCTYPE choice in
   * the string constructor; setType also stores them under "oper.action".
   */
  public static final String TYPE_OWNDOCUMENT = "EchoResponse"; 
  public static final String TYPE_REQUEST = "Request";
  public static final String TYPE_RESPONSE = "Response";
  public static final String TYPE_FORWARD = "Forward";
  public static final String TYPE_SYNC_REQUEST = "SyncRequest";
  public static final String TYPE_SYNC_RESPONSE = "SyncResponse";
  public static final String TYPE_SYNC_FORWARD = "SyncForward";
  public static final String TYPE_REGISTER = "Register";
  public static final String TYPE_CODE = "Code";
  public static final String TYPE_FAULT = "fault";
  
  /** Статус обработки. */
  private int status;
  /**
   * Set to true only in the signed branch of the container constructor; it is read only in
   * setType's debug output.
   */
  private boolean isSigned = false;
  /** Внутренние аттрибуты "Request". */
  public Hashtable attrs;
  /** Подписанный документ. */
  public EDIDocument document;
  private String parentForm;
  private String type;
  /**
   * Text form of the request; setType never fills it at any call shown, so each constructor sets
   * it explicitly.
   */
  private String childForm;
  private Element domForm; 
  private String extInfo = null;
  public ExtInf extInf; 

  /**
   * Expects at least two elements: reply[0] is the document text and reply[1] the extension
   * information.
   */
  public Request(String[] reply, String encoding) throws AppmodProtocolException, SAXException
  {
    // The delegated parse runs first, so "oper.action" is already in attrs and extension entries
    // with the same key overwrite it.
    this(reply[0], encoding);

    extInfo = reply[1];
    
    if (extInfo != null)
    {
      attrs.putAll(AppUtils.parseExtInfo(extInfo));
    }
    
    extInf = new ExtInf(reply[1]);
  }
  
  /**
   * Parse request from client.
   * @param reply String
   * @throws AppmodProtocolException
   * @throws SAXException
   */
  public Request(String reply, String encoding) throws AppmodProtocolException, SAXException
  {
    // No field initializer sets attrs, so the table is created here on every call.
    if (attrs == null)
    {
      attrs = new Hashtable();
    }
    
    // Validation stays on except for Forward and EchoResponse documents.
    boolean validating = true;

    if (syslog.isDebugEnabled())
      syslog.debug("::Request <- encoding=" + encoding + ", Data=" + reply);
    StringBuffer buf = new StringBuffer(1024);

    // Strips the n1: prefix, its two namespace declarations and one specific XML declaration,
    // because a new declaration with the caller's encoding is prepended below.
    String rep = AppUtils.remove(reply, "n1:");
    rep = AppUtils.remove(rep, " xmlns:n1=\"http://www.ftc.ru/rbs\"");
    rep = AppUtils.remove(rep, " xmlns:n1=\"http://www.ftc.ru/ibso\"");
    rep = AppUtils.remove(rep, "<?xml version = '1.0' encoding = 'ISO-8859-5'?>");

    // The first token before a space, '/' or '>' selects the DOCTYPE; for example "<Forward
    // a='1'/>" yields "<Forward".
    String chRep = rep;
    StringTokenizer st = new StringTokenizer(rep, " />");
    if (st.hasMoreTokens())
      chRep = st.nextToken();

    buf.append("<?xml version=\"1.0\"");
    // With no encoding given, the JVM's file.encoding is used, falling back to Cp1251.
    String enc = (encoding == null) ? System.getProperty("file.encoding", "Cp1251") : encoding;
    buf.append(" encoding='" + enc + "'?>");

    // Декодируем тип дока согласно DTD.
    if (chRep.indexOf("<Forward") != -1)
    {
      buf.append("<!DOCTYPE " + TYPE_FORWARD + " SYSTEM 'request.dtd'>");
      validating = false;
    }
    else if (chRep.indexOf("<Response") != -1)
    {
      buf.append("<!DOCTYPE " + TYPE_RESPONSE + " SYSTEM 'request.dtd'>");
    }
    else if (chRep.indexOf("<Request") != -1)
    {
      buf.append("<!DOCTYPE " + TYPE_REQUEST + " SYSTEM 'request.dtd'>");
    }
    else if (chRep.indexOf("<EchoResponse") != -1)
    {
      buf.append("<!DOCTYPE " + TYPE_OWNDOCUMENT + " SYSTEM 'request.dtd'>");
      validating = false;
    }
    else if (chRep.indexOf("<Register") != -1)
    {
      buf.append("<!DOCTYPE " + TYPE_REGISTER + " SYSTEM 'register.dtd'>");
    }
    else if (chRep.indexOf("<Code") != -1)
    {
      buf.append("<!DOCTYPE " + TYPE_CODE + " SYSTEM 'register.dtd'>");
    }
    else
    { // Неизвестный документ.
        // Unknown roots are accepted only when a DTD file is configured.
        String dtdFile = Cfg.getProperty("dtdFile");
        if (dtdFile == null)
        {
            throw new AppmodProtocolException("No 'dtdFile' parameter");
        }

        // Here '<' is also a delimiter, so "<Foo x='1'/>" yields the bare name "Foo" for the
        // DOCTYPE.
        st = new StringTokenizer(rep, "< />");
        String strEl = st.nextToken();
        buf.append("<!DOCTYPE " + strEl + " SYSTEM '" + dtdFile + "'>");
    }
    buf.append(rep);

    String input = buf.toString();
    if (syslog.isDebugEnabled())
      syslog.debug("::Request:Parser input=" + input);

    Document document = null;
    try
    {
      // The relative system id, for example "file:./dtd/request.dtd" with dtd_dir unset on a '/'
      // system, lets 'request.dtd' and 'register.dtd' in the DOCTYPE resolve from the configured
      // directory.
      String systemId = "file:.".concat(File.separator).concat(Cfg.
          getProperty("dtd_dir", "dtd")).concat(File.separator).concat("request.dtd");
      
      // Builders are pooled by validation mode and input length; this one is returned to the pool
      // after a successful parse.
      DocumentBuilder builder = XMLParserPool.getDocumentBuilder(validating,
          input.length());
      syslog.debug("::Request:begin parse");
      
      InputSource src = new InputSource(new StringReader(input));
      src.setSystemId(systemId);  	      
      document = builder.parse(src);

      XMLParserPool.putDocumentBuilder(builder, input.length());
      syslog.debug("::Request::end parse");
    }
    catch (ParserConfigurationException e)
    {
      // Configuration and I/O failures are rethrown as SAXException carrying only the message,
      // while SAXExceptions from parse propagate unchanged.
      syslog.error("::Request:" + e);
      throw new SAXException(e.getMessage());
    }
    catch (IOException e)
    {
      syslog.error("::Request:" + e);
      throw new SAXException(e.getMessage());
    }

    // For a Signature root, setType leaves type null and domForm unset; for an unrecognized root,
    // type becomes "".
    setType(this, document.getDocumentElement(), false);
    // childForm keeps the normalized text without the added declaration and DOCTYPE.
    setChildForm(rep);
  }
  
  public Request(AppExtEvent rep) throws AppmodProtocolException, AppmodDataFormatException, DAOException, SignatureVerifyException, DuplicateDocumentException, SAXException, UnknownClientException
  {
    if (rep == null) 
    	throw new AppmodDataFormatException("Incorrect reply from Application System "); 
    
    // OwnDocument case
    if (rep instanceof EchoResponseEvent)
    {
	  // An echo response carries no DOM and is rebuilt from its auxiliary document id alone.
	  String auxilary_doc_id = rep.getAuxDocId();
	  
	  if (auxilary_doc_id == null || auxilary_doc_id.length() == 0) throw new AppmodDataFormatException("Incorrect EchoResponse format from Application System");
	  
	  // For id "77" this parses <EchoResponse stan="77"/> without validation.
	  Request req = new Request("<" + TYPE_OWNDOCUMENT + " stan=\"" + auxilary_doc_id + "\"/>", null);
	  
	  attrs = req.attrs;
	  domForm = req.getDomForm();
	  removeSigInfoAttributes(domForm);
      type = req.getType();
      childForm = req.getChildForm();
      
      req = null;
      
      return;
    }
  	  	  	  	
	// Only the first DOM object of the event is used.
	Collection domObjects = rep.getDOMObjects();
	  	
	if(domObjects == null || domObjects.size() == 0)
	  	throw new AppmodDataFormatException("Incorrect document format from Application System");
	
	Element appElement = (Element) domObjects.iterator().next();  		
	  	
    if  (attrs == null)
      attrs = new Hashtable(); // для буферизации

    // type stays null only for a Signature root; "" for an unknown root still passes the check and
    // is re-parsed through the dtdFile branch.
    setType(this, appElement, false);    	
    if (type != null)  
    {
      String chForm = XmlUtils.toString(appElement); 
      // Re-parsing replaces attrs with the new request's table, so its "oper.action" supersedes
      // the one set just above.
      Request req = new Request(chForm, "UTF8");
      attrs = req.attrs;
      domForm = req.getDomForm();

      removeSigInfoAttributes(domForm);
      type = req.getType();
      childForm = chForm;
      
      // Stored as the strings "yes" or "no".
      if (rep.getNeedSign()) attrs.put("req.need.sign", "yes"); else attrs.put("req.need.sign", "no");  	        
      
      req = null;
      
      return;
    }		
	  	  
	// Reached when the event's element is a Signature.
	throw new AppmodDataFormatException("Incorrect reply from Application System ");
  }

  /**
   * Обрабатываем полученный объект и проверяем подпись.
   * @param container AppDocumentContainer
   * @throws AppmodProtocolException
   * @throws AppmodDataFormatException
   * @throws DAOException
   * @throws SignatureVerifyException
   * @throws DuplicateDocumentException
   * @throws SAXException
   */
  public Request(AppDocumentContainer container) throws AppmodProtocolException,
      AppmodDataFormatException, DAOException, SignatureVerifyException, DuplicateDocumentException,
      SAXException, UnknownClientException
  {
    Element domRequest = container.getDraftDocumentElement();
    if (syslog.isDebugEnabled())
      syslog.debug("::Request <- el=" + DOMUtil.toString(domRequest));

    attrs = new Hashtable(); // для буферизации

    // Fault message case
    if (DOMUtil.getLocalPart(domRequest).equals("fault"))
    {
      setType(this, domRequest, false);
      if (type != null)
      {
        String chForm = XmlUtils.toString(domRequest);
        Request req = new Request(chForm, "UTF8");

        domForm = req.getDomForm();
        removeSigInfoAttributes(domForm);
        type = req.getType();
        childForm = chForm;
        req = null;
        return;
      }
    }

    // The first child element of the draft is the payload or, for a signed document, normally the
    // signature.
    Node node = XmlUtils.getFirstChildElement(domRequest);
    if (syslog.isDebugEnabled()) syslog.debug("::Request:FirstChildElement: " + DOMUtil.toString(node));

    // Nothing for application system
    if (node == null)
    {
      throw new AppmodProtocolException("No data in Document");
    }
    // For a multi-part document use its Signature element, if there is one
    if (domRequest.getChildNodes().getLength() >= 2)
    {
      Node signatureNode = domRequest.getElementsByTagName("Signature").item(0);
      if (signatureNode != null)
      {
        node = signatureNode;
      }
    }
    setType(this, (Element) node, false);
  
    if (type != null)
    {
      // For an unknown root setType has already set domForm to the element; childForm stays unset.
      if (type.equals(""))
      {
        return;
      }

      String chForm = XmlUtils.toString(node);  
      Request req = new Request(chForm, "UTF8");
      domForm = req.getDomForm();
      removeSigInfoAttributes(domForm);
      type = req.getType();
      childForm = chForm;
      req = null;
    }
    else
    {
      // A null type means the chosen node is a Signature, so the document is verified.
      VerifyMS vdom = new VerifyMS();
      ObjectMgr objMgr = new ObjectMgr();


      Element signature = (Element)node;

      AppCertificate[] certs = objMgr.createCertificates(vdom, domRequest);

      extInfo = vdom.getExtInfo();
      extInf = new ExtInf(vdom.getExtInfo(), false);
      if (syslog.isDebugEnabled()) syslog.debug("::Request:Generated extension information =" + extInfo);
      EDIDocument inDoc;
      try
      {
          // Extension entries join attrs; a parse failure becomes AppmodDataFormatException.
          attrs.putAll(AppUtils.parseExtInfo(extInfo));
          syslog.debug("::Request: attrs size =  " + attrs.size());
        inDoc = null;
      } catch (SAXException ex)
      {
        syslog.error("::Request:Can't parse self's ExtInfo:" + ex);
        throw new AppmodDataFormatException("::Request:" + ex);
      }

      try
      {
        // Any failure to build the document is reported as a data format error with the original
        // message.
        inDoc = new EDIDocument(container, certs, extInfo);
      } catch (Exception e)
      {
        syslog.error("::Request:Can't create document:" + e);
        throw new AppmodDataFormatException(e.getMessage());
      }

      boolean result;
      isSigned = true;
      int n =  vdom.getNumberOfObjects();

      // Per-object validity is only logged, and only at debug level; the decision below uses the
      // overall result.
      if (syslog.isDebugEnabled())
      {
        for (int i=0; i<n; i++)
        {

          result = vdom.getObjectValidity(i);
          syslog.debug("--> Location: " + vdom.getObjectLocation(i));
          syslog.debug("--> Location type: " + vdom.getObjectLocationType(i));
          syslog.debug("    Validity: " + (result?"Ok":"Bad"));
          if (!result)
          {
        	syslog.warn("      Reason: " + vdom.getObjectMessage(i));
          }
        }
        syslog.debug("--> SignedInfo: " + (vdom.getSignedInfoValidity()?"Ok":"Bad"));
        syslog.debug("--> All: " + (vdom.isValid()?"Ok":"Bad"));
      }

      // An invalid signature throws before anything is saved.
      if (!vdom.isValid())
      {
          syslog.warn("::Request:Invalid signature on document with stan=" + inDoc.getStan());
          throw new SignatureVerifyException("Invalid signature.");
      } else
          syslog.debug("::Request:Signature is OK.");

      Request req = null;
      
      // The first object whose payload is not SignatureProperties, in objectHash's enumeration
      // order, becomes the application request.
      Enumeration e = vdom.objectHash.elements();
      while (e.hasMoreElements())
      {
        Element xmlReq = (Element)e.nextElement();
        if (syslog.isDebugEnabled()) syslog.debug("::Request:object hash = " + XmlUtils.toString(xmlReq));
        // Each signed object wraps its payload; the first child element is what gets re-parsed.
        xmlReq = (Element)XmlUtils.getFirstChildElement(xmlReq);
        if (syslog.isDebugEnabled()) syslog.debug("::Request:xmlReq = " + XmlUtils.toString(xmlReq));
        
        // если объект не "SignatureProperties"
        if (!xmlReq.getNodeName().equals("SignatureProperties"))
        { 
          String chForm = XmlUtils.toString(xmlReq);
          req = new Request(chForm, "UTF8");
          req.setChildForm(chForm);
          break;
        }
      }
      if (req == null)
      {
        throw new AppmodDataFormatException("No application data");
      }

      // All non-SignatureProperties payloads are kept for makeRequestEvent, not only the one
      // re-parsed above.
      Vector objs = new Vector();
      Enumeration objectValues = vdom.objectHash.elements();
      while (objectValues.hasMoreElements())
      {
          Element xmlReq = (Element)objectValues.nextElement();
          xmlReq = (Element)XmlUtils.getFirstChildElement(xmlReq);
          if (xmlReq.getNodeName().equals("SignatureProperties"))
              continue;

          objs.add(xmlReq);
      }
      attrs.put("req.dom.objs", objs);      

      String rootLocal = null;
      if (req.getDomForm() != null)
        rootLocal = DOMUtil.getLocalPart(req.getDomForm());
        syslog.debug("::Request:rootLocal for setup errRoot version = " +  rootLocal);
        
      // Derived from the re-parsed root's local name, so "Request" gives 1 and a name outside the
      // list gives 2.
      Integer version = getClntVersion(rootLocal);

      attrs.put("oper.clnt.prot.version", version);
      syslog.debug("::Request:errVersion set to " + version.intValue());

      DOMUtil.getLocalPart(req.getDomForm());

         // Getting certificates
         Certificate[] attrsCerts = vdom.getCertificates();

         Vector v = new Vector();
         for (int i=0; i<attrsCerts.length; i++) {
             v.add(attrsCerts[i]);
         }
         attrs.put("req.certs", v);

      // Documents that the store filter rejects are neither saved nor bound to this request; only
      // their signers are logged.
      boolean isDocumentToSave = StoreFilter.isDocumentToSave(req.getDomForm());

      syslog.debug("::Request: save document? = " + isDocumentToSave);

      if (!isDocumentToSave)
      {
          syslog.info("::Request:Signers of ignored document:");
         for (int i=0; i<attrsCerts.length; i++)
         {
             if (attrsCerts[i] instanceof X509Certificate)
             {
                 syslog.info("issuer[" + (i+1) + "]=" + ((X509Certificate)attrsCerts[i]).getIssuerDN() + ", " +
                             "subject[" + (i+1) + "]=" + ((X509Certificate)attrsCerts[i]).getSubjectDN());
             } else if (attrsCerts[i] instanceof SKSCertificate)
             {
                 syslog.info("issuer[" + (i+1) + "]=" + ((SKSCertificate)attrsCerts[i]).getSubject() + ", " +
                             "subject[" + (i+1) + "]=" + ((SKSCertificate)attrsCerts[i]).getIssuer());

             }
         }
      }
      else
      {
      try
      {
        // A save failure is reported only through "oper.action" and returns early, leaving
        // document, domForm, type and childForm null.
        objMgr.saveDocument(inDoc);
      } catch (Exception saveEx)
      {
        // Original save exception does not rise out.
        attrs.put("oper.action", "SaveDocumentException");
        return;
      }
      // Status 0 is set in memory and then persisted.
      inDoc.setStatus(0);
      objMgr.updateDocumentStatus(inDoc); 
      syslog.debug("::Request:Document saved.");
      }
      

      // Setting document lets addSignerInfo stamp the stan and signer data.
      document = inDoc;


      domForm = req.getDomForm();
      
      type = req.getType();
    
      String rType = req.getType();
      
      syslog.debug("::Request: type = " + rType);
      // Requests of unknown type ("") get no signer attributes.
      if (rType.length() != 0)
      addSignerInfo(null);
      childForm = req.getChildForm();
      req = null;
    }
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int aStatus)
  {
    status = aStatus;
  }


  /**
   * Получение в виде строки после обработки.
   * @return Тип документа вида:<br>
   * Request [XMLData[...], ExtInfo [...]].
   */
  public String toString()
  {
    return "Request [XMLData [" + XmlUtils.toString(domForm) + "], ExtInfo [" + extInfo + "]]";
  }

  /**
   * Установка типа запроса.
   * @param docReq DOM документ
   * @throws AppmodProtocolException
   */
  private static void setType(Request request, Element docReq, boolean setChildForm) throws
      AppmodProtocolException
  {
    String local;

    // A missing element is treated as a request with no data.
    if (docReq == null)
    {
      throw new AppmodProtocolException("No data for application system.");
    }

    if (syslog.isDebugEnabled()) syslog.debug("setType: <- " + DOMUtil.toString(docReq));

    // Known names set both "oper.action" and type; "Signature" changes nothing; any other name
    // sets type "" without an action.
    local = DOMUtil.getLocalPart(docReq);

    syslog.debug("seType:Local=" + local + ", is signed=" + request.isSigned);

    if (local.equals(TYPE_REQUEST))
    {
      request.attrs.put("oper.action", TYPE_REQUEST);
      request.setType(TYPE_REQUEST);
    }
    else if (local.equals(TYPE_OWNDOCUMENT))
    {
      request.attrs.put("oper.action", TYPE_OWNDOCUMENT);
      request.setType(TYPE_OWNDOCUMENT);
    }
    else if (local.equals(TYPE_RESPONSE))
    {
      request.attrs.put("oper.action", TYPE_RESPONSE);
      request.setType(TYPE_RESPONSE);
    }
    else if (local.equals(TYPE_FORWARD))
    {
      request.attrs.put("oper.action", TYPE_FORWARD);
      request.setType(TYPE_FORWARD);
    }
    else if (local.equals(TYPE_REGISTER))
    {
      request.attrs.put("oper.action", TYPE_REGISTER);
      request.setType(TYPE_REGISTER);
    }
    else if (local.equals(TYPE_CODE))
    {
      request.attrs.put("oper.action", TYPE_CODE);
      request.setType(TYPE_CODE);
    } else if (local.equals(TYPE_FAULT))
    {
      request.attrs.put("oper.action", TYPE_FAULT);
      request.setType(TYPE_FAULT);
    }
    else if (local.equals("Signature"))
    {
      // Signed document: type stays unset
      return;
    }
    else
    {
      request.setType("");
      }

    // Every non-Signature element becomes the DOM form; each call shown passes false for
    // setChildForm.
    request.setDomForm(docReq);
    if (setChildForm)
    request.setChildForm(XmlUtils.toString(docReq));
  }

  public boolean isNeedSignature()
  {
     // Objects have "subjectDN" "issuerDN" attributes only if has been signed
     if (getDomForm().getAttribute("subjectDN") != null
      && getDomForm().getAttribute("issuerDN") != null)
      return true;
    return false;
  }
  
  private static boolean isMS(Element doc) throws AppmodProtocolException
  {
    boolean isSigned = false;

    try
    {

      isSigned = true;
      return isSigned;
    }
    catch (Exception e)
    {
      throw new AppmodProtocolException("Unknown request type..");
    }
  }

  /**
   * Удаление атрибутов с информацией о подписи.
   * @param obj Element
   * @return Element
   */
  public static Element removeSigInfoAttributes(Element obj)
  {
    if (syslog.isDebugEnabled()) syslog.debug("removeSigInfoAttributes: <- " + DOMUtil.toString(obj));

    // Clears the single-signer attributes and the numbered ones from 0 to 10, which covers
    // numbering from 1 up to 10 signers as written by addSignerInfo.
    obj.removeAttribute("subjectDN");
    obj.removeAttribute("issuerDN");
    obj.removeAttribute("clientIdentifier");
    obj.removeAttribute("signerCount");
    for (int i=0; i<11; i++)
    {
        obj.removeAttribute("subjectDN" + i);
        obj.removeAttribute("issuerDN" + i);
    }

    return obj;
  }

  public void addSignerInfo(Subject client) throws DAOException, UnknownClientException
  {
    // Requests without a saved document, such as those built from a string, are left unchanged.
    if (document == null)
    {
          return;

    }

    // The saved document's id becomes the stan attribute.
    getDomForm().setAttribute("stan", "" + document.getDocID());

    // With mapClient on (default "true") and any type other than Register, the client is looked up
    // by the document certificate and its application user id is written. A missing client raises
    // UnknownClientException.
    if (Cfg.getProperty("mapClient", "true").equals("true") && 
        type != null && !type.equals(TYPE_REGISTER))
    {
      try
      {
        client = new ObjectMgr().findClientByCertificate(document.getCertificate());
      }
      catch (ObjectNotFoundException ex)
      {
        throw new UnknownClientException("Can't find Client by certificate:" +
                                         document.getCertificate());
      }
      getDomForm().setAttribute("clientIdentifier",
                                client.getApplicationUserID());
    }
    else 
    {
     Vector signersCerts = (Vector)attrs.get("req.certs");
     if (signersCerts != null)
     {
          syslog.debug("addSignerInfo: signers size = " + signersCerts.size());
     	  // Any count other than one, including zero, writes signerCount and numbered attributes
     	  // starting at 1; for two signers that is signerCount="2", issuerDN1, subjectDN1,
     	  // issuerDN2 and subjectDN2.
     	  if (signersCerts.size() != 1 )
     	  {
            getDomForm().setAttribute("signerCount", "" + signersCerts.size());
     		for (int i=0; i<signersCerts.size(); i++)
     		{
               AppCertificate appCert = new AppCertificate((Certificate)signersCerts.get(i));
               getDomForm().setAttribute("issuerDN" + (i+1), appCert.getIssuerName());
               getDomForm().setAttribute("subjectDN" + (i+1), appCert.getSubjectName());

     	       // isCertified is added only when the certificate's algorithm name equals this
     	       // identifier.
     	       if ("1.2.643.2.2.20".equals(appCert.getAlgorithmName()))
     	         getDomForm().setAttribute("isCertified" + (i+1), "TRUE");
  		    }
     	  }
     	  else 
     	  { // единственный подписант
     	    AppCertificate appCert = new AppCertificate((Certificate)signersCerts.get(0));
            getDomForm().setAttribute("issuerDN", appCert.getIssuerName());
            getDomForm().setAttribute("subjectDN", appCert.getSubjectName());
     	    if ("1.2.643.2.2.20".equals(appCert.getAlgorithmName()))
     	      getDomForm().setAttribute("isCertified", "TRUE");
     	  }
     	}

    }
    // the application system gets the text form: it carries the attributes set here
    childForm = XmlUtils.toString(getDomForm());
  }

  public String getParentForm()
  {
    return parentForm;
  }

  public void setParentForm(String aParentForm)
  {
    parentForm = aParentForm;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String aType)
  {
    type = aType;
  }

  public String getChildForm()
  {
    return childForm;
  }

  public void setChildForm(String aChildForm)
  {
    childForm = aChildForm;
  }

  public Element getDomForm()
  {
    return domForm;
  }

  public void setDomForm(Element aDomForm)
  {
    domForm = aDomForm;
  }

  public String getExtInfo()
  {
    return extInfo;
  }

  public ExtInf getExtInf()
  {
    return extInf;
  }

  /**
   * Version determination (for compatibility) for some requests
   * Clients / Application Systems.
   * @param request Тип запроса (при изменении версии протокола).
   * @return Версия протокола (по умолчанию - 1).
   */
  public Integer getClntVersion(String request)
  {
    // No root name, every listed protocol root gives 1, and any other name, including "fault",
    // gives 2.
    if (request == null)
    {
      return new Integer(1);
    }
    if (request.equals(TYPE_REQUEST) ||
        request.equals(TYPE_REQUEST) ||
        request.equals(TYPE_OWNDOCUMENT) ||
        request.equals(TYPE_RESPONSE) ||
        request.equals(TYPE_RESPONSE) ||
        request.equals(TYPE_FORWARD) ||
        request.equals(TYPE_REGISTER) ||
        request.equals(TYPE_CODE))
    {
      return new Integer(1);
    }

    return new Integer(2);
  }

  public static RequestEvent makeRequestEvent(Request req) throws AppmodDataFormatException
  {
  // A missing attrs key yields null for that part of the event.
  if (req == null) throw new AppmodDataFormatException("Can't make RequestEvent: null request");
  Hashtable rAttrs = req.attrs;
  Collection certs = (Collection) rAttrs.get("req.certs");

  String auxdocId = (String) rAttrs.get("req.clnt.auxilary.doc.id");
  syslog.debug("makeRequestEvent:auxdocId = " + auxdocId);

  Collection dOMObjects = (Collection) rAttrs.get("req.dom.objs");

  // Requests without signed objects, such as unsigned ones, send their single DOM form instead.
  if (dOMObjects == null || dOMObjects.size() == 0)
    {
    Vector v = new Vector();
    v.add(req.getDomForm());
    dOMObjects = v;
    }
  Collection fileAttaches = (Collection) rAttrs.get("req.file.attaches");

  return new RequestEvent(
                   auxdocId,
                   dOMObjects,
                   certs,
                   fileAttaches
                   );
  }


}

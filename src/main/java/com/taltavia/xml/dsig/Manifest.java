/*
 * Parses and verifies a signed Manifest, and also builds a new Manifest element and writes it out.
 * On parsing, the constructor takes an element and runs transform, which replaces each Object
 * named by a zlib-transformed Reference with its inflated, reparsed form. It then matches each
 * internal Reference to an Object by Id and recomputes that Object's digest over its W3C canonical
 * bytes. Objects that match go into objectHash, and external references go into ExtInf. On
 * building, use Manifest(String), addObjectReference, setDigestMethod and setNodeFactory; then
 * createObjectReferenceElement or getManifestElement builds the element, which is cached in
 * objectElement and later written by writeObject.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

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

public class Manifest extends ObjectReference {
    /**
     * Cached Manifest element that building and writing share; once it is set, getManifestElement
     * returns imported copies and writeObject writes it unchanged, so references added afterwards
     * do not appear.
     */
    Element objectElement;
    /**
     * Document used by writeObject to build the element when nothing is cached yet; it is set
     * through setNodeFactory.
     */
    Document factory;
    private String digAlg = "MD5";
    /**
     * The element given to the parsing constructor.
     */
    protected Element elData = null;
    /**
     * Created by the parsing constructor; it collects each Reference whose URI is non-empty and
     * does not start with "#".
     */
    private ExtInf extInf;

    private static Category syslog = Category.getInstance(Manifest.class.getName());
    /**
     * Filled only by the parsing constructor: it maps the IDREF or URI value of each verified
     * internal Reference to the Object element whose digest matched.
     */
    private Hashtable objectHash = new Hashtable();
    /**
     * ObjectReference items in the order they were added; null until the first addObjectReference,
     * and their order becomes the order of the Reference children.
     */
    protected Vector    objects;

    /**
     * Возвращает элемент типа Manifest.
     *
     * @param doc базовый документ.
     *
     * @return элемент типа Manifest.
     *
     * @exception TransformException - в случае ошибки.
     */
    public Element getManifestElement(Document doc) throws TransformException {
        // After the first build, each call returns a deep copy imported into doc, so the cached
        // element stays owned by the document it was built in.
        if (objectElement != null) {
            return (Element) doc.importNode(objectElement, true);
        }
        Element tmp = doc.createElement("Manifest");
        // setId
        tmp.setAttribute("Id", id);
        // Needs objects to be non-null. Each Reference is followed by indentation text, and the
        // last one gets a shorter indent so the closing tag lines up: with two references the
        // texts are "\n    " and then "\n  ".
        for (int i = 0; i < objects.size(); i++) {
            ObjectReference ref = (ObjectReference) objects.elementAt(i);
            Element refElement = ref.createObjectReferenceElement(doc);
            tmp.appendChild(refElement);
            tmp.appendChild((i == (objects.size() - 1)) ? doc.createTextNode("\n  ") : doc.createTextNode("\n    "));
        }
        // cache element with owner document specified
        objectElement = tmp;
        return objectElement;
    }

    /**
     * Конструктор.
     *
     * @param el
     *
     * @exception SignatureException - в случае ошибки.
     */
    public Manifest(Element el) throws SignatureException {

        if(this.syslog.isDebugEnabled()) { //debug
            this.syslog.debug("::Manifest <- el=" + DOMUtil.toString(el));//debug
        }

        // A null element is rejected before any lookup.
        if(el == null) throw new IllegalArgumentException("::Manifest:No data");

        // Проверяем наличие блока  <Manifest>
        NodeList mList = el.getElementsByTagName("Manifest");
        // Only the first Manifest under el, in document order, is used.
        if (mList.getLength() == 0) {
            throw new IllegalArgumentException("::Manifest:No Manifest element");

        }
        // находим блок <Manifest>
        Node manifest = mList.item(0);

        // ссылка на обрабатываемую структуру DOM
        this.elData = el;

        // ищем блоки <Object> и обрабатываем содержимое
        NodeList objects = el.getElementsByTagName("Object");

        // The prefixed name is searched only when no unprefixed Object exists, so the two forms
        // are never mixed.
        if(objects.getLength() == 0) {
            objects = el.getElementsByTagName("dsig:Object");
        }
        // col holds the Objects in their original order, with zlib-transformed ones replaced by
        // their inflated form, so digests below are computed on the decompressed content.
        Collection col = transform(objects, manifest);
        Iterator it = col.iterator();

        // ссылка на все ссылки
        NodeList referenses = ((Element) manifest).getElementsByTagName("Reference");

        extInf = new ExtInf();
        for (int i = 0; i < referenses.getLength(); i++) {
            Node ref = referenses.item(i);
            // IDREF takes precedence over URI. getAttribute returns an empty string for a missing
            // attribute, so the length checks decide which value is used.
            String attrREF = ( (Element) ref).getAttribute("IDREF");
            String attrURI = ( (Element) ref).getAttribute("URI");
            String attr = null;
            if (attrREF != null && attrREF.length() != 0) {
                attr = attrREF;
            } else if (attrURI != null && attrURI.length() != 0) {
                attr = attrURI;
            }
            // Проверяем наличие требуемого атрибута
            if (attr == null) {
                throw new SignatureException("Manifest's Reference contains no valid IDREF or URI");
            }

            // A Reference is treated as internal when its URI is empty or a fragment; a Reference
            // that has an IDREF but a non-fragment URI still goes to ExtInf.
            if (attrURI == null || attrURI.length() == 0 || attrURI.startsWith("#")) {
                boolean checked = false;
                it = col.iterator();
                Element o = null;
                // сверяем блоки Objects
                while (it.hasNext()) {
                    o = (Element) it.next();
                    // ищем тот, на который есть ссылка
                    if (!attr.equals(o.getAttribute("Id")) &&
                        !attr.equals("#"+o.getAttribute("Id"))) {
                        continue;
                    }
                    // нашли. проверяем...
                    byte[] digValue = Base64.decode(DOMUtil.getValue((Element) ref, "DigestValue"));

                    NodeList listDigMethod = ((Element) ref).getElementsByTagName("DigestMethod");

                    // все обязаны содержать DigestMethod
                    if (listDigMethod.getLength() == 0) throw new SignatureException("No 'DigestMethod' in manifest's reference.");
                    Element xmlDigMethod = (Element) listDigMethod.item(0);
                    String digMethod = xmlDigMethod.getAttribute("Algorithm");
                    DigestMethod dig = DigestMethod.getInstance(digMethod);
                    if (dig == null)  throw new SignatureException("Unknown digest algorithm in manifest's reference.");

                    // The digest is recomputed over the W3C canonical bytes of the matched Object,
                    // which for zlib Objects is the reparsed wrapper built by trans.
                    dig.write(getCanonic(o));
                    byte[] newDigestValue = dig.getDigest();

                    // Both digests are compared as signed big-endian BigInteger values. The loop
                    // stops at the first Object whose Id matches, whether or not the digest
                    // agrees.
                    if (new BigInteger(digValue).equals(new BigInteger(newDigestValue))) {
                        checked = true;
                    }
                    break;
                }
                // если ни с одним блоком не сошлось ...
                if (!checked) throw new SignatureException("Reference's verification with Id='" + attr + "' failed.");
                // The key is attr exactly as written, so it keeps the leading "#" when it came
                // from a URI.
                objectHash.put(attr, o);
            } else {
                // No digest is checked here for external references; they are only recorded.
                extInf.addReference( (Element) ref);
            }
        }
        this.syslog.debug("::Manifest ->.");
    }

    public void init(Document doc, Element[] objs, String digAlg) {
    }

    public void verify(Element[] objs) {
    }

    /**
     * Приводит ноду к виду:
     *
     * <pre>
     *  <dsig:Object Id='...' xmlns='' xmlns:dsig='...'>
     *	  ...
     *	  ...
     *  </dsig:Object>
     * </pre>
     *
     * @param nod коневая нода.
     *
     * @return обработанная нода.
     *
     * @exception SignatureException - в случае ошибки.
     */
    private Node trans(Node nod) throws SignatureException {
        try {
            // берём текстовое содержимое узла
            String data = DOMUtil.getStringValue( (Element) nod);
            // отрезаем whitespaces
            data = data.trim();
            // Decoding
            byte deflated[] = Base64.decode(data);
            this.syslog.debug("::trans:Data length = " + deflated.length);
            if(this.syslog.isDebugEnabled()) { // debug
                this.syslog.debug("::trans:Data (base64)=[" + Base64.encode(deflated) + "]");//debug
            }

        //Uncompressing
            ByteArrayInputStream bais = new ByteArrayInputStream(deflated);
            // InflaterInputStream with its default Inflater expects a zlib header. Corrupt data
            // raises ZipException, an IOException, which ends as a SignatureException.
            InflaterInputStream iis = new InflaterInputStream(bais);
            byte inflated[] = iis.readAllBytes();
            iis.close();
            // The inflated bytes are decoded with the platform default charset.
            String line = new String(inflated);
            // отрезаем whitespaces
            line = line.trim();

            // Преобразуем к виду <dsig:Object Id="..." xmlns="" xmlns:dsig="...">
            line = "<dsig:Object Id=\"" + ((Element) nod).getAttribute("Id") + "\" xmlns=\"\" xmlns:dsig=\"http://www.w3.org/2000/01/xmldsig\">" + line +
                    "</dsig:Object>\n";
            // Разбираем новое содержимое

            if(this.syslog.isDebugEnabled()) {  // debug
			    this.syslog.debug("Manifest::trans:DataToParse ["+line+"]");//debug
            }

            Document document = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource src = new InputSource(new StringReader(line));
                // The system id points at the directory named by the dtd_dir property (default
                // "dtd") under the working directory, so relative DTD references in the inflated
                // content resolve there; with the default on a '/' platform it is "file:./dtd/".
                src.setSystemId("file:." + java.io.File.separator
                                +  Cfg.getProperty("dtd_dir", "dtd")
                                + java.io.File.separator);

                document = builder.parse(src);

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                // Parser setup failures are rethrown as SAXException so that the outer catch turns
                // every failure into a SignatureException in one way.
                throw new SAXException(e.getMessage());
            }

            // прсто забираем рут и рапортуем

            return document.getDocumentElement();
        } catch (SAXException e) {
            e.printStackTrace();
            // Parse and read errors become a SignatureException without a message; the cause
            // appears only in the printed stack trace.
            throw new SignatureException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignatureException();
        }
    }

    /**
     * Проходит список блоков <Object> и конвертит те>, что в которых присутствует
     * алгоритм с URI: http://www.ftc.ru/xmldsig#zlib.
     *
     * @param obj список блоков <Object>.
     * @param man блок <Manifest>.
     *
     * @return коллекция блоков Element.
     *
     * @exception SignatureException - в случае ошибки.
     */
    private Collection transform(NodeList obj, Node man) throws SignatureException {
        // answer starts as a copy of obj in the same order, so an index k into obj also names the
        // same slot in answer.
        Vector answer = new Vector();
        for (int i = 0; i < obj.getLength(); i++) {
            answer.add(i, obj.item(i));
        }

        // проверка списка блоков <Reference>
        NodeList refList = ((Element) man).getElementsByTagName("Reference");
        if (refList.getLength() == 0) {
            return answer;
        }

        for (int i = 0; i < refList.getLength(); i++) {

            NodeList transList = ( (Element) refList.item(i)).getElementsByTagName("Transforms");
            // References without Transforms, or with an empty Transforms, leave their Object
            // untouched.
            if (transList.getLength() == 0) {
                continue;

            } else {
                transList = ( (Element) transList.item(0)).getElementsByTagName("Transform");
                if (transList.getLength() == 0) {
                    continue;
                }

                for (int j = 0; j < transList.getLength(); j++) {
                    String attr = ( (Element) transList.item(j)).getAttribute("Algorithm");

                    // Если атрибут соответствует алгоритму транcформации ftc, то
                    // проходим по всему списку блоков <Object>
                    if (attr.equals("http://www.ftc.ru/xmldsig#zlib")) {
                        Element rf = (Element) refList.item(i);
                        String refAttr = rf.getAttribute("URI");
                        int k = 0;
                        while (k < obj.getLength() && !refAttr.equals("#" + ((Element) obj.item(k)).getAttribute("Id"))) {
                            k++;
                        }
                        // если ссылка на соответствующий объект
                        if (refAttr.startsWith("#") && k < obj.getLength()) {
                            Node node = trans(obj.item(k));
                            // заменяем в списке внутри Manifest'a
                            answer.add(k, node);
                            // удаляем старый
                            answer.remove(k + 1);
                        }
                    } else if (!attr.equals("http://www.w3.org/TR/1999/WD-xml-c14n-19991115")) {
                        throw new SignatureException("Invalid transform:" + attr);
                    }
                }
            }

        }

        return answer;

    }

    /**
     * Метод преобразует элемент в XML строку c соответствии с алгоритмом
     * CanonicalizerW3C и возвращает ее представление в виде массива байтов.
     *
     * @param el элемент DOM.
     *
     * @return байтовый массив, сгенерированный по XML строке.
     */
    private byte[] getCanonic(Element el) {

        // The Infoset view of el is canonicalized into memory; an IOException is wrapped in an
        // unchecked RuntimeException.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CanonicalizerW3C c11r = new CanonicalizerW3C();
            c11r.canonicalize(new Infoset(el), baos);
            baos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            // Это нонсенс
            throw new RuntimeException("Unable to canonicalize data while XMLSignature creating.");
        }
    }

    /**
     * Метод преобразует элемент XML строку c соответствии с алгоритмом
     * CanonicalizerW3C и возвращает ее представление в виде строки.
     *
     * @param el элемент DOM.
     *
     * @return строка, сгенерированная по XML строке, полученной из объекта
     *         Element, и по алгоритму CanonicalizerW3C .
     */
    private String getPrivateCanonic(Element el) {

            String line = DOMUtil.toString(el);

            try {
                Document document = null;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder        builder = factory.newDocumentBuilder();
                    InputSource            src     = new InputSource(new StringReader(line));

                    src.setSystemId("file:./Document.dtd");
                    document = builder.parse(src);

                } catch(ParserConfigurationException e) {
                    this.syslog.error("getPrivateCanonic:" + e);
                    throw new SAXException(e.getMessage());
                }
            }
            catch (SAXException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // The result comes from getCanonic on el, decoded with the default charset and
            // trimmed.
            return (new String(getCanonic(el))).trim();
    }

    /**
     * Возвращает дайджест блока <Object>.
     *
     * @param dat блок <Object>.
     *
     * @return дайджест переданной структуры.
     *
     * @exception SecurityException - в случае ошибки.
     */
    private String digest(String dat) throws SecurityException {
        try {
            // MD5 runs over the bytes of dat in the platform default charset, and the hash is
            // returned as Base64 text.
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] hash = md.digest(dat.getBytes());

            String s =  Base64.encode(hash);
			if(this.syslog.isDebugEnabled()) { //debug
                this.syslog.debug("::digest:[" + dat + "] hash = " + s); //debug
			}
            return s;
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is mapped to an unchecked SecurityException.
            throw new SecurityException("SHA algorithm not available." + e);
        }
    }

    /**
     * Конструктор, создающий класс с уникальным идентефикатором
     *
     * @param id
     */
    public Manifest(String id) {
    	// Constructor for building. Setting uri to "" makes isExternal() return true, because it
    	// only tests for non-null, so an enclosing Manifest's writeObject skips writing this
    	// Manifest as an Object.
    	this.id = id;
    	uri = "";
    }

    public void addObjectReference(ObjectReference obj) {
    	// Null is rejected; the list is created on first use.
    	if(obj == null)
    	    throw new NullPointerException();
    	if(objects == null)
    	    objects = new Vector();
    	objects.addElement(obj);
    }

    protected void writeObject(Writer writer) throws IOException {
        // The element is built lazily from factory, so setNodeFactory must be called first if no
        // element has been built yet.
        if(objectElement == null)
            try {
                objectElement = getManifestElement(factory);
            } catch(TransformException ex) {
                ex.printStackTrace();
                throw new RuntimeException("Manifest::writeObject:Can't create element:" + ex);
            }

        // At least one reference is required before anything is written.
        if(objects == null || objects.size() == 0)
            throw new RuntimeException("No Reference instances");
        // Embedded Objects are written before the Manifest; external references are skipped
        // because their content is not part of the output.
        for(int i = 0; i < objects.size(); i++) {
            ObjectReference ref = (ObjectReference)objects.elementAt(i);
            if(!ref.isExternal())
                ref.writeObject(writer);
        }
        // The Manifest is indented by two spaces and followed by a newline, matching the
        // indentation of the Object entries.
        writer.write("  ");
        try{
            DOMUtil.write(writer, objectElement);
        }catch(Exception ex) {
            syslog.error(ex);
            // Any failure while writing the DOM is reported as an IOException.
            throw new IOException("Manifest::writeObject:Can't write element:" + ex);
        }
        writer.write("\n");
    }

    protected Element createObjectReferenceElement(Document factory) throws TransformException {
        // The cache is replaced with an element built for factory, and that element is what gets
        // digested.
        objectElement = getManifestElement(factory);
        // The transforms run in insertion order on one TransformObject.
        TransformObject to = new TransformObject(objectElement);
        if(transforms != null) {
            for(int i = 0; i < transforms.size(); i++) {
                Transform trans = (Transform)transforms.elementAt(i);
                trans.transform(to);
            }
        }
        byte data[] = to.getOctets();
        // When the transforms leave no octets (for example, when there are none), a W3C
        // canonicalizer is appended. This happens before super builds the Transforms element, so
        // the extra transform appears in the output Reference.
        if(data == null) {
            Transform trans = new W3CCanonicalizer();
            addTransform(trans);
            trans.transform(to);
            data = to.getOctets();
        }

        // The base class adds Transforms and DigestMethod; digester must be set already.
        Element or = super.createObjectReferenceElement(factory);
        // IDREF names this Manifest's own Id.
        or.setAttribute("IDREF", id);
        Element digestValue = factory.createElement("DigestValue");
        digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");
        // The shared digester is reset so that data from earlier uses is not mixed into this
        // digest.
        digester.reset();
        digester.write(data);
        byte digest[] = digester.getDigest();
        // Whitespace around the Base64 text keeps the indentation of the produced XML.
        digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
        or.appendChild(digestValue);
        or.appendChild(factory.createTextNode("\n    "));
        return or;
    }

    public void setNodeFactory(Document factory) {
        this.factory = factory;
    }

    public void write(Writer writer) throws IOException {
        writeObject(writer);
    }

    public ExtInf getExtInf() {
        return extInf;
    }

    public Hashtable getObjectHash() {
        // Returns the live table, so changes made by the caller affect this Manifest.
        return objectHash;
    }

    public Vector getObjects() {
        return objects;
    }

}

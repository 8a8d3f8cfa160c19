/*
 * Static helpers over W3C DOM trees: collecting text, resolving namespace prefixes by walking
 * ancestor xmlns attributes, moving between siblings and children as if entity references were
 * expanded in place, and serializing nodes through a JAXP identity Transformer.
 * CanonicalizerVisitor relies on getNamespaceForPrefix for its expanded names and declarations.
 * toString and getValue log failures through log4j, print the stack trace and return null.
 */
package com.taltavia.dom.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLDOMに対するユーティリティ
 * 状況に応じたメソッドを用意した
 * 使用例： DOMUtil.getValue(e, "TAG_NAME");
 *
 */
public class DOMUtil {

    //logger for classes.
    private static Category syslog =
        Category.getInstance(DOMUtil.class.getName());

    public final static String S_XMLNS = "xmlns";
    public final static String S_XMLNAMESPACEURI = "http://www.w3.org/XML/1998/namespace";

    /**
     * Element 以下の text node を順に連結した文字列を返す。
     */
    public static String getStringValue(Element elem) {
        StringBuffer buf = new StringBuffer();
        getStringValue0(elem, buf);
        return(new String(buf));
    }

    /**
     * Depth-first in document order; comments, processing instructions and other node types add
     * nothing.
     */
    private static void getStringValue0(Node n, StringBuffer buf) {
        switch(n.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.ENTITY_REFERENCE_NODE: {
            for(Node ch=n.getFirstChild(); ch!=null; ch=ch.getNextSibling())
            getStringValue0(ch, buf);
            break;
        }
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE: {
            buf.append(n.getNodeValue());
            break;
        }
        default: {
            break;
        }
        }
    }

    public static String getNamespaceForPrefix(String prefix, Node current) {
        // The xml prefix is bound by definition; for xmlns the prefix string itself is returned,
        // which callers see as non-empty.
        if (prefix.equals("xml")) return S_XMLNAMESPACEURI;
        if (prefix.equals(S_XMLNS)) return prefix;

        String attributeName;
        if (prefix.length() == 0)
        attributeName = S_XMLNS;
        else
        attributeName = S_XMLNS + ":" + prefix;

        // walk up the ancestors, skipping entity references, until the declaration is found
        Node element = current;
	do {
	    // The first pass casts current to Element, so lookups start from an element; elements
	    // without attributes skip the lookup.
	    Node attr=element.getAttributes().getLength()==0 ? null : ((Element)element).getAttributeNode(attributeName);
	    if (attr!=null) return attr.getNodeValue();
	    int type;
	    for (;;) {
		element=element.getParentNode();
		// At the top with nothing found, the default namespace gives "" (no namespace) and a
		// prefix gives null; the == test holds only when the S_XMLNS constant itself was assigned,
		// i.e. for the empty prefix.
		if (element==null) return attributeName==S_XMLNS ? "" : null;
		type = element.getNodeType();
		if (type!=Node.ENTITY_REFERENCE_NODE) break;
	    }
	    if (type!=Node.ELEMENT_NODE) return attributeName==S_XMLNS ? "" : null;
        } while (element != null);
        return null;
    }

    /**
     * elementに登録されている namespace を取得する
     * NCNAME のみの時は null を返す。
     */
    public static String getNamespace(Element el) {
        String qName = el.getNodeName();
        int i = qName.indexOf(':');
        String prefix = (i <= 0) ? "" : qName.substring(0, i);
        String xmlns = getNamespaceForPrefix(prefix, el);
        // An unbound prefix (null) and an empty default namespace both come back as null.
        if((xmlns == null) || (xmlns.length() == 0)) {
            xmlns = null;
        }
        return xmlns;
    }

    /**
     * elementのqName からローカルパートを取り出す
     */
    public static String getLocalPart(Element el){
        String qName = el.getNodeName();
        int i = qName.indexOf(':');
        // Splits at the first colon, unlike getBaseName in CanonicalizerVisitor; a leading colon
        // yields the rest of the name.
        return (i < 0) ? qName : qName.substring(i + 1).intern();
    }

    public static org.w3c.dom.Node getPreviousSibling2(org.w3c.dom.Node node) {
	org.w3c.dom.Node ret;
	// Previous sibling with entity references treated as expanded: a reference sibling is replaced
	// by its deepest last child, an empty one is skipped, and at the start of an entity's content
	// the search continues from the reference. For x&e;y with &e; holding z,
	// getPreviousSibling2(y) returns z.
	ret=node.getPreviousSibling();
	if (ret!=null) {
	    for (;;) {
		int type = ret.getNodeType();
	    if (type!=Node.ENTITY_REFERENCE_NODE) break;
		Node last=ret.getLastChild();
		if (last==null) {
	    ret=getPreviousSibling2(ret);
	    return ret;
	}
		ret=last;
	    }
	} else {
	    Node parent=node.getParentNode();
	    if (parent==null) return null;
	    if (parent.getNodeType()==Node.ENTITY_REFERENCE_NODE) {
	ret=getPreviousSibling2(parent);
	    }
	}

	return ret;
    }
    public static org.w3c.dom.Node getNextSibling2(org.w3c.dom.Node node) {
	org.w3c.dom.Node ret;
	// Mirror of getPreviousSibling2 using first children: with x&e;y and &e; holding z, it returns
	// z for x and y for z.
	ret=node.getNextSibling();
	if (ret!=null) {
	    for (;;) {
		int type = ret.getNodeType();
	    if (type!=Node.ENTITY_REFERENCE_NODE) break;
		Node first=ret.getFirstChild();
		if (first==null) {
	    ret=getNextSibling2(ret);
	    return ret;
	}
		ret=first;
	    }
	} else {
	    Node parent=node.getParentNode();
	    if (parent==null) return null;
	    if (parent.getNodeType()==Node.ENTITY_REFERENCE_NODE) {
	ret=getNextSibling2(parent);
	    }
	}

	return ret;
    }
    public static org.w3c.dom.Node getFirstChild2(org.w3c.dom.Node node) {
	org.w3c.dom.Node ret;
	// Descends into leading entity references; an empty reference moves on through
	// getNextSibling2.
	ret=node.getFirstChild();

	while (ret!=null) {
	    int type = ret.getNodeType();
	    if (type!=Node.ENTITY_REFERENCE_NODE) return ret;
	    Node first=ret.getFirstChild();
	    if (first==null) return getNextSibling2(ret);
	    ret=first;
	}
	return ret;
    }
    public static org.w3c.dom.Node getLastWithoutReference(org.w3c.dom.Node node) {
	org.w3c.dom.Node ret;
	// Last-child counterpart of getFirstChild2, stepping back with getPreviousSibling2 past empty
	// references.
	ret=node.getLastChild();

	while (ret!=null) {
	    int type = ret.getNodeType();
	    if (type!=Node.ENTITY_REFERENCE_NODE) return ret;
	    Node last=ret.getLastChild();
	    if (last==null) return getPreviousSibling2(ret);
	    ret=last;
	}
	return ret;
    }


    public static String getLocalPart(Node node){
        String qName = node.getNodeName();
        int i = qName.indexOf(':');
        return (i < 0) ? qName : qName.substring(i + 1).intern();
    }

    /**
     * ノードをStringに変換
     * @param node ノード
     * @return ノードのXMLの文字列
     */

    public static String toString(Node node) {
	String str = null;
	if (node == null) {
	    throw new IllegalArgumentException("DOMUtil::toString:Empty node.");
	}
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // Serializes to UTF-8 bytes and decodes them back; closing the writer flushes it before
	    // the bytes are read.
	    OutputStreamWriter sw = new OutputStreamWriter(baos, "UTF8");
	    write(sw, node);
	    sw.close();
	    str = new String(baos.toByteArray(), "UTF8");
	} catch (Exception e) {
        syslog.error("toString:"+e, e);
	e.printStackTrace();
	}
	return str;
    }

    /**
     * elementの子ノードの指定したタグ名の要素の<br>
     * text nodeの値を返す
     * @param e Element
     * @param tagName 検索ノード名
     * @return text nodeの値
     */
    public static String getValue(Element e, String tagName) {

        Node node = null;
        NodeList nodes = null;

        try {

            if ( (e != null) && (tagName != null) ) {
                NodeList elements = e.getChildNodes();
                for (int i = 0; i < elements.getLength(); i++) {
		            // Only direct children are searched, and the first one whose node name matches
		            // is used.
		            if (tagName.equals(elements.item(i).getNodeName())) {
                        node = elements.item(i);
                        break;
                    }
                }

                if ( node != null ) {
                    nodes = node.getChildNodes();
                }

            }

            //text毎に取り出して連結して返す
            if ( nodes != null ) {
                String value = null;
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Each child's trimmed node value is appended, comments included; elements
                    // have a null value and add nothing, so children " Ab " and a line break plus
                    // "cd" give Abcd, and all-empty pieces give null.
                    String tmp = nodes.item(i).getNodeValue();
                    if(tmp != null)
                        tmp = tmp.trim();
                    if (tmp != null && ! "".equals(tmp) && ! "\r".equals(tmp)) {
                        if(value == null){
                            value = tmp;
                        }else{
                            value = value + tmp;
                        }
                    }
                }
                return value;
            }else{
                return null;
            }

        } catch (Exception ex) {
            syslog.error("getValue:"+ex, ex);
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the given Node to the Writer without an XML declaration.
     */
    public static void write(Writer writer, Node node) throws TransformerException  {
	// A fresh factory and identity transformer are made on every call, so the node is written
	// unchanged except that the XML declaration is left out.
	TransformerFactory tFactory = TransformerFactory.newInstance();
	Transformer transformer = tFactory.newTransformer();

        DOMSource source = new DOMSource(node);
	StreamResult result = new StreamResult(writer);

	transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");

	transformer.transform(source, result);

    }//end of write();

}//end of DOMUtil.java

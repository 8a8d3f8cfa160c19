package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlUtils Class contains utility methods for DOM parsing. Generic functions
 * may be located here.
 *
 */
public class XmlUtils
{
    private static Category syslog = Category.getInstance(XmlUtils.class.getName());

    /**
     * Gets element with given tag name and index from given document.
     *
     * @param doc - given document
     * @param tagName - given element tag name
     * @param index - index of element with the same tag name
     * @return Element
     */
    public static Element getElement(Document doc, String tagName, int index)
    {
        // This searches every descendant of the root in document order. The root element itself is
        // never matched.
        NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
        // An index outside 0 to count-1 yields null.
        return (Element)rows.item(index);
    }

    /**
     * Gets count of the elements with given tag name located in the given document.
     *
     * @param doc - given document
     * @param tagName - given element tag name
     * @return int count of the elements
     */
    public static int getSize(Document doc, String tagName)
    {
        NodeList rows = doc.getDocumentElement().getElementsByTagName(tagName);
        return rows.getLength();
    }

    /**
     * Gets element text node value with given tag name from given element.
     *
     * @param e - given element
     * @param tagName - given element tag name
     * @return String
     */
    public static String getValue(Element e, String tagName)
    {
        try
        {
            if (e == null || tagName == null)
                return null;

            Node node = null;
            NodeList elements = e.getChildNodes();
            int i;
            for (i=0; i < elements.getLength(); i++)
            {
                // Only direct children are searched, and the first child with that name wins.
                if (tagName.equals(elements.item(i).getNodeName()))
                {
                    node = elements.item(i);
                    break;
                }
            }

            NodeList nodes = null;

            if (node != null)
                nodes = node.getChildNodes();

            if (nodes != null)
            {
                String value = null;
                for (i = 0; i < nodes.getLength(); i++)
                {
                    String tmp = null;
                    Node tmpNode = nodes.item(i);

                    // Element children have a null value, so text inside nested elements is
                    // ignored. Text, CDATA and comment nodes all contribute.
                    tmp = tmpNode.getNodeValue();
                    if (tmp != null)
                        tmp = tmp.trim();

                    // Each piece is trimmed, blank pieces are dropped, and the rest are joined
                    // with no separator. For example, " 12 " then " 34 " gives "1234".
                    if (tmp != null && !"".equals(tmp) && !"\r".equals(tmp))
                    {
                        if (value == null)
                            value = tmp;
                        else
                            value += tmp;
                    }
                }

                // Returns null when the matching child has no non-blank content, and also when no
                // child matches.
                return value;
            }
        }
        catch(Exception ex)
        {
            // Any exception is logged and then turned into a null return.
            syslog.error("getValue:" + ex, ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Used for debugging: scans the passed nodelist, and prints
     * node-type information for each node in the list
     */
    public static void printNodeTypes(NodeList rows)
    {
        syslog.debug("\tenumerating NodeList (of Elements):");
        syslog.debug("\tClass\tNT\tNV");
        for (int ri=0; ri < rows.getLength(); ri++)
        {
            Node n = rows.item(ri);
            if (n instanceof Element)
                syslog.debug("\tElement");
            else
                syslog.debug("\tNode");

            syslog.debug("\t"+n.getNodeType()+"\t"+n.getNodeValue());
        }
        syslog.debug("\n");
    }

    public static String toString(Node node)
    {
	String result = null;
	try
	{
		result = DOMUtil.toString(node);
	}
	catch(Exception e)
	{
		syslog.error("XmlUtils::toString:"+e);
		// On failure the caller gets null.
		return result;
	}
	return result;
    }

    /**
     * Gets first child element node
     * @param node - given node
     * @return Node
     */
    public static Node getFirstChildElement(Node node)
    {
	// Non-element siblings such as text and comments are skipped. The result is null when the node
	// has no child element.
	Node ch = DOMUtil.getFirstChild2(node);
	while (ch != null)
	{
	    if (ch.getNodeType() == Node.ELEMENT_NODE)
		return ch;
	    ch = DOMUtil.getNextSibling2(ch);
	}
	return null;
    }
}

/*
 * Writes a DOM tree as canonical-style XML, one node callback at a time, overriding the
 * NOOPVisitor callbacks. Start tags rename the element's namespace prefix to n1 and each
 * namespaced prefixed attribute to n2, n3 and so on, declaring each one next to its use, while the
 * original xmlns attributes are dropped. Attributes are sorted by an expanded name (namespace URI,
 * NUL, local name) using heapSort over an index array. nsIndex is shared state: visitElementPre
 * resets it and visitAttributePre advances it, so attributes are meant to be written through
 * visitElementPre. Text, CDATA and attribute values are escaped as they go to the writer.
 */
package com.taltavia.dom.util;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A simple visitor for building a canonical version of a DOM structure.
 */
public
class CanonicalizerVisitor
    extends NOOPVisitor
{
    //
    //
    // Variables
    //
    //

    /** Print writer. */
    protected Writer writer = null;
    /**
     * Last n-number prefix used in the current start tag: 0 after the reset, 1 once the element's
     * own n1 is declared.
     */
    protected int nsIndex;

    //
    //
    // Constructors
    //
    //

    /**
     * Creates a visitor that writes to the given writer.
     */
    public CanonicalizerVisitor(Writer writer)
    {
        this.writer = writer;
    }

    //
    //
    // Public methods
    //
    //

    public void setWriter(Writer writer) {
        this.writer = writer;
    }


    /**
     * デバッグフラグを設定する
     * @param debug デバッグフラグ
     */
    public void setDebug(boolean debug)
    {
        // Only visitTextPre reads this flag, echoing each text node's data to standard output.
        this.debug = debug;
    }

    public void visitElementPre(Element element) throws Exception {
        String nodeName = element.getNodeName();
        String baseName = getBaseName(nodeName);
        // The expanded name starts with a NUL character exactly when the element resolves to no
        // namespace URI, which is what the test below checks.
        String exName = createExpandedName(element, element);
        //name space processing

        boolean isNamespaced = (exName.charAt(0) != 0);

        // Reset per element so numbering restarts at n1 in every start tag; visitAttributePre
        // continues the count from here.
        nsIndex = 0;
        if(isNamespaced){
            String xmlns = DOMUtil.getNamespaceForPrefix(getPrefix(nodeName), element);
            // The original prefix is replaced, e.g. <p:item> with xmlns:p="urn:x" becomes <n1:item
            // xmlns:n1="urn:x">.
            writer.write("<n1:" + baseName + " xmlns:n1=\"");
            writeEscapedAttribute(writer, xmlns);
            writer.write("\"");
            nsIndex++;
        }else{
            writer.write("<" + baseName);
        }
        //sort attribute nodes
        NamedNodeMap attributes = element.getAttributes();
        int length = attributes.getLength();

        int validLength = 0;
        String[] attrNames = new String[length];
        int[] indexes = new int[length];
        Attr[] attrs = new Attr[length];
        synchronized(attributes) {
            for (int i = 0; i < length; i++) {
                Attr attr = (Attr)attributes.item(i);
                // Namespace declarations are not copied, because namespaces are declared again
                // under the n-prefixes.
                if ((attr.getName().equals(DOMUtil.S_XMLNS)) ||
                        (getPrefix(attr.getName()).equals(DOMUtil.S_XMLNS)))
                        continue;

               // indexes starts as the identity order over the kept attributes; only it gets
               // reordered, while attrs and attrNames stay in place.
               indexes[validLength] = validLength;
               attrs[validLength] = attr;
               attrNames[validLength++] = createExpandedName(attr, element);
            }
        }
        // Names with no namespace start with NUL, which sorts before any URI, so such attributes
        // come first by name, followed by namespaced ones ordered by URI and then by local name.
        heapSort(indexes,attrNames,validLength);
        // add attributes
        for (int i = 0; i < validLength; i++) {
            visitAttributePre(attrs[indexes[i]], element);
        }

        writer.write(">");
    }

    public void visitElementPost(Element element) throws Exception {
        String name = element.getNodeName();
        String baseName = getBaseName(name);
        String exName = createExpandedName(element, element);

        //name space processing
        boolean isNamespaced = (exName.charAt(0) != 0);

        if(isNamespaced){
            writer.write("</n1:" + baseName);
        }else{
            writer.write("</" + baseName);
        }
        writer.write(">");
        Node parent = element.getParentNode();
        // A newline follows only the document element's end tag, separating it from later
        // top-level nodes.
        if((parent != null) && (parent.getNodeType() == Node.DOCUMENT_NODE))
            writer.write("\n");

    }

    public void visitAttributePre(Attr attr, Element el) throws Exception {

        writer.write(" ");
        String name = attr.getName();
        int i = name.indexOf(':');
        // An index of 0 or -1 means there is no usable prefix, so the name is written as it is.
        if(i <= 0) {
            writer.write(name);
            writer.write("=\"");
            printEntityReferenceInAttribute(attr);
            writer.write("\"");
        }else{
            // prefixed attribute: write it with its own namespace declaration
            String xmlns = DOMUtil.getNamespaceForPrefix(getPrefix(name), el);
            if((xmlns != null) && (!xmlns.equals(""))) {

                // Each prefixed attribute with a URI takes the next number, so after an element's
                // n1 two such attributes become n2 and n3; a prefix resolving to no URI is simply
                // dropped.
                nsIndex++;
                writer.write("n" + nsIndex + ":");
            }
            writer.write(getBaseName(name));
            writer.write("=\"");
            printEntityReferenceInAttribute(attr);
            writer.write("\"");
            if((xmlns != null) && (!xmlns.equals(""))) {
                writer.write(" xmlns:n" + nsIndex + "=\"");
                writeEscapedAttribute(writer, xmlns);
                writer.write("\"");
            }
        }
    }

    /**
     * Builds the value from the attribute's child nodes, expanding entity references recursively;
     * any other child type raises RuntimeException.
     */
    private void printEntityReferenceInAttribute(Node refParent) throws IOException
    {
        Node child = refParent.getFirstChild();
        while(child != null)
        {
            short childType = child.getNodeType();
            if(childType == Node.TEXT_NODE)
            {
                writeEscapedAttribute(writer, child.getNodeValue());
            }
            else if(childType == Node.ENTITY_REFERENCE_NODE)
            {
                printEntityReferenceInAttribute(child);
            }
            else //invalid attribute node
                throw new RuntimeException("This attribute has invalid node.");
            child = child.getNextSibling();
        }
    }

    public void visitTextPre(Text text) throws Exception {
        if(debug)
            System.out.println("text.getData()=" + text.getData());
        writeEscapedCharData(writer, text.getData());
    }

    public void visitCDATASectionPre(CDATASection cdata) throws Exception {
        writeEscapedCharData(writer, cdata.getData());
    }


    public void visitProcessingInstructionPre(ProcessingInstruction pi)
                 throws Exception {

        writer.write("<?" + pi.getTarget());
        if(pi.getData() != null && pi.getData().length() > 0)
            writer.write(" " + pi.getData());
        writer.write("?>");
        if(pi.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
            writer.write("\n");

    }

    /**
     * Attribute escaping leaves '>' literal, but turns tab, LF and CR into character references so
     * they survive attribute-value normalization on reparse; a"b becomes a&quot;b.
     */
    private static void writeEscapedAttribute(Writer writer, String s) throws IOException
    {
        for(int i = 0, len = s.length(); i < len; i++)
        {
            char c = s.charAt(i);
            if('<' == c)
                writer.write("&lt;");
            else if('&' == c)
                writer.write("&amp;");
            else if('\t' == c)
                writer.write("&#x9;");
            else if('\n' == c)
                writer.write("&#xA;");
            else if('\r' == c)
                writer.write("&#xD;");
            else if ('"' == c)
                writer.write("&quot;");
            else
                writer.write(c);
        }
    }

    /**
     * Character-data escaping: CR is encoded so a reparse keeps it instead of turning it into LF,
     * while quotes, tabs and LF stay literal.
     */
    private static void writeEscapedCharData(Writer writer, String s) throws IOException
    {
        for(int i = 0, len = s.length(); i < len; i++)
        {
            char c = s.charAt(i);
            if('<' == c)
                writer.write("&lt;");
            else if('&' == c)
                writer.write("&amp;");
            else if('>' == c)
                writer.write("&gt;");
            else if ('\r' == c)
                writer.write("&#xD;");
            else
                writer.write(c);
        }
    }

    /**
     * Local part after the last colon; a name with no colon, or starting with one, is returned
     * whole.
     */
    private static String getBaseName(String qName) {
        int last = qName.lastIndexOf(':');
        if(last <= 0)
            return qName;
        return qName.substring(last + 1);
    }

    /**
     * Prefix before the first colon, or "" when there is none or the name starts with a colon.
     */
    private static String getPrefix(String qName) {
        int first = qName.indexOf(':');
        if(first <= 0)
            return "";
        return qName.substring(0, first);
    }

    /**
     * Key used for namespace tests and sorting: p:item with p bound to urn:x gives urn:x, NUL,
     * item; a name without a URI gives NUL plus the full qualified name. The prefix, including the
     * empty one, is resolved on namespaces rather than on node, so for attributes the owning
     * element supplies the bindings.
     */
    private static String createExpandedName(Node node, Node namespaces) {
        if(node.getNodeType() != Node.ELEMENT_NODE &&
           node.getNodeType() != Node.ATTRIBUTE_NODE)
            throw new IllegalArgumentException("Requires Element or Attr node.");
        String qName = node.getNodeName();
        int first = qName.indexOf(':');
        String prefix = (first <= 0) ? "" : qName.substring(0, first).intern();
        String uri = DOMUtil.getNamespaceForPrefix(prefix, namespaces);
        return ((uri != null) && (uri.length() != 0)) ?
                                      (uri + '\0' +
                                            qName.substring(first + 1).intern()) :
                                      ("\0" + qName);
    }

    /**
     * 配列をソートする
     * @param index 順序(インデックス)が定義された元の配列
     * @param key ソート対象の配列
     * @param length 配列の長さ
     */
    private static void heapSort(int[] index, String[] key, int length) {
        // Builds a max-heap of indexes keyed by key[index]; fall does nothing for slots without
        // children, so starting at length/2 is harmless.
        for (int i = (length / 2); i >= 0; i--)
            fall(index, key, length, i);

        // Repeatedly swaps the largest entry to the end and re-heaps the shrinking prefix, leaving
        // indexes in ascending key order; lengths 0 and 1 skip this loop.
        for (int i = (length -1); i > 0; i--) {
            int wk = index[0];
            index[0] = index[i];
            index[i] = wk;
            fall(index, key, i, 0);
        }
    }

    /**
     * Sift-down within the first n slots: swaps index[i] with its larger child while that child's
     * key is greater; equal keys are never swapped.
     */
    private static void fall(int[] index, String[] key, int n, int i) {
        int left = 1 + (i * 2);
        if (left < n) {
            int child = left;
            int right = child + 1;
            if ((right < n) && (0 > key[index[child]].compareTo(key[index[right]])))
                child = right;
            if (0 > key[index[i]].compareTo(key[index[child]])) {
                int wk = index[i];
                index[i] = index[child];
                index[child] = wk;
                fall(index, key, n, child);
            }
        }
    }

    /** デバッグ用フラグ */
    private boolean debug = false;

} // class CanonicalizerVisitor

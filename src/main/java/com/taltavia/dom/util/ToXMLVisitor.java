package com.taltavia.dom.util;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Writes a DOM subtree as XML text. Names and attributes are written as they stand (xmlns
 * attributes included), and no namespace declarations are added, so the output reparses to the
 * same tree inside a parent that declares what the subtree uses. Whitespace text is kept.
 */
public class ToXMLVisitor extends NOOPVisitor {

    protected Writer writer;

    public ToXMLVisitor(Writer writer) {
        this.writer = writer;
    }

    public void visitElementPre(Element element) throws Exception {
        writer.write("<" + element.getNodeName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr)attributes.item(i);
            writer.write(" " + attr.getName() + "=\"");
            escape(attr.getValue(), "<&\t\n\r\"", writer);
            writer.write("\"");
        }
        writer.write(">");
    }

    public void visitElementPost(Element element) throws Exception {
        writer.write("</" + element.getNodeName() + ">");
    }

    public void visitTextPre(Text text) throws Exception {
        escape(text.getData(), "<&>\r", writer);
    }

    public void visitCDATASectionPre(CDATASection cdata) throws Exception {
        escape(cdata.getData(), "<&>\r", writer);
    }

    public void visitCommentPre(Comment comment) throws Exception {
        writer.write("<!--" + comment.getData() + "-->");
    }

    public void visitProcessingInstructionPre(ProcessingInstruction pi) throws Exception {
        writer.write("<?" + pi.getTarget());
        if (pi.getData() != null && pi.getData().length() > 0)
            writer.write(" " + pi.getData());
        writer.write("?>");
    }

    /**
     * Writes s with each character found in special written as a reference, as the escape helpers
     * of XSignature do for attribute values and character data.
     */
    private static void escape(String s, String special, Writer writer) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (special.indexOf(c) < 0)
                writer.write(c);
            else if (c == '<')
                writer.write("&lt;");
            else if (c == '&')
                writer.write("&amp;");
            else if (c == '>')
                writer.write("&gt;");
            else if (c == '"')
                writer.write("&quot;");
            else
                writer.write("&#x" + Integer.toHexString(c).toUpperCase() + ";");
        }
    }
}

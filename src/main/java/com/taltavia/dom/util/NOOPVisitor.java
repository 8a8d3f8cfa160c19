/*
 * Implements every Visitor callback as an empty method, one Pre and one Post for each DOM node
 * kind, so a subclass overrides only the ones it needs. ToXMLVisitor is such a subclass: it
 * overrides the element, text, CDATA, comment and processing-instruction callbacks to write XML
 * and keeps the rest empty. The class holds no state.
 */
package com.taltavia.dom.util;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A Visitor that does nothing; subclasses override the callbacks they need.
 */
public class NOOPVisitor implements Visitor {

    public NOOPVisitor() {
    }

    /**
     * Each callback declares Exception so that an override may throw any checked exception, as
     * ToXMLVisitor does with its writer's IOException.
     */
    public void visitElementPre(Element node) throws Exception {
    }

    public void visitElementPost(Element node) throws Exception {
    }

    /**
     * ToXMLVisitor keeps both attribute callbacks empty and writes attributes inside
     * visitElementPre instead.
     */
    public void visitAttributePre(Attr node) throws Exception {
    }

    public void visitAttributePost(Attr node) throws Exception {
    }

    public void visitTextPre(Text node) throws Exception {
    }

    public void visitTextPost(Text node) throws Exception {
    }

    /**
     * ToXMLVisitor escapes CDATA data as it does text and writes no CDATA markers.
     */
    public void visitCDATASectionPre(CDATASection node) throws Exception {
    }

    public void visitCDATASectionPost(CDATASection node) throws Exception {
    }

    public void visitEntityReferencePre(EntityReference node) throws Exception {
    }

    public void visitEntityReferencePost(EntityReference node) throws Exception {
    }

    public void visitEntityPre(Entity node) throws Exception {
    }

    public void visitEntityPost(Entity node) throws Exception {
    }

    public void visitProcessingInstructionPre(ProcessingInstruction node) throws Exception {
    }

    public void visitProcessingInstructionPost(ProcessingInstruction node) throws Exception {
    }

    public void visitCommentPre(Comment node) throws Exception {
    }

    public void visitCommentPost(Comment node) throws Exception {
    }

    /**
     * ToXMLVisitor leaves the Document and DocumentType callbacks empty, so its output has no XML
     * declaration or DOCTYPE.
     */
    public void visitDocumentPre(Document node) throws Exception {
    }

    public void visitDocumentPost(Document node) throws Exception {
    }

    public void visitDocumentTypePre(DocumentType node) throws Exception {
    }

    public void visitDocumentTypePost(DocumentType node) throws Exception {
    }

    public void visitDocumentFragmentPre(DocumentFragment node) throws Exception {
    }

    public void visitDocumentFragmentPost(DocumentFragment node) throws Exception {
    }

    public void visitNotationPre(Notation node) throws Exception {
    }

    public void visitNotationPost(Notation node) throws Exception {
    }

    public void visitUnknownPre(Node node) throws Exception {
    }

    public void visitUnknownPost(Node node) throws Exception {
    }
}

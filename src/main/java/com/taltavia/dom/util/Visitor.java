/*
 * Declares one Pre and one Post callback per DOM node type; TreeTraversal picks the method from
 * the node's type code, calls Pre on first meeting a node and Post after its descendants. Any
 * callback may throw EndTraversalException to stop at once, with no further Post calls.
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
 * Callbacks invoked by {@link TreeTraversal} for each node traversed.
 */
public interface Visitor {
    /**
     * Throwing ToNextSiblingTraversalException here skips this element's children; its Post call
     * still follows.
     */
    void visitElementPre(Element node) throws Exception;


    /**
     * A ToNextSiblingTraversalException thrown from any Post callback is caught and ignored.
     */
    void visitElementPost(Element node) throws Exception;


    void visitAttributePre(Attr node) throws Exception;


    void visitAttributePost(Attr node) throws Exception;


    /**
     * Text has no children, so its Post call comes straight after this one.
     */
    void visitTextPre(Text node) throws Exception;


    void visitTextPost(Text node) throws Exception;


    void visitCDATASectionPre(CDATASection node) throws Exception;


    void visitCDATASectionPost(CDATASection node) throws Exception;


    void visitEntityReferencePre(EntityReference node) throws Exception;


    void visitEntityReferencePost(EntityReference node)
            throws Exception;


    void visitEntityPre(Entity node) throws Exception;


    void visitEntityPost(Entity node) throws Exception;


    void visitProcessingInstructionPre(ProcessingInstruction node)
            throws Exception;


    void visitProcessingInstructionPost(ProcessingInstruction node)
            throws Exception;


    void visitCommentPre(Comment node) throws Exception;


    void visitCommentPost(Comment node) throws Exception;


    void visitDocumentPre(Document node) throws Exception;


    void visitDocumentPost(Document node) throws Exception;


    /**
     * The traversal skips a document type's children on its own after this returns.
     */
    void visitDocumentTypePre(DocumentType node) throws Exception;


    void visitDocumentTypePost(DocumentType node) throws Exception;


    void visitDocumentFragmentPre(DocumentFragment node)
            throws Exception;


    void visitDocumentFragmentPost(DocumentFragment node)
            throws Exception;


    void visitNotationPre(Notation node) throws Exception;


    void visitNotationPost(Notation node) throws Exception;


    /**
     * Receives nodes whose type code matches none of the typed callbacks.
     */
    void visitUnknownPre(Node node) throws Exception;


    void visitUnknownPost(Node node) throws Exception;
}

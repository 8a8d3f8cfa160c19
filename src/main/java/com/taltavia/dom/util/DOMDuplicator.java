/*
 * Recursively copies a node and its subtree into the document factory, building each copy with
 * factory's create methods and appending copied children in their original order. Node types not
 * listed, such as documents, raise RuntimeException.
 */
package com.taltavia.dom.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Copies DOM nodes into another document.
 */
public class DOMDuplicator {

    public static Node cloneNode(Document factory, Node node) {
        Node ret = null;

        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                ret = factory.createElement(node.getNodeName());
                NamedNodeMap nnm = node.getAttributes();
                // Attributes are copied by qualified name and string value only, with no namespace
                // URI, so xmlns declarations arrive as plain attributes.
                for (int i = 0; i < nnm.getLength(); i++) {
                    Node attribute = nnm.item(i);
                    ((Element) ret).setAttribute(attribute.getNodeName(),
                            attribute.getNodeValue());
                }
                break;
            }
            case Node.ATTRIBUTE_NODE: {
                // Only the name is set here; the value arrives through the child loop below, which
                // copies the attribute's text and entity-reference children.
                ret = factory.createAttribute(node.getNodeName());
                break;
            }
            case Node.TEXT_NODE: {
                ret = factory.createTextNode( node.getNodeValue() );
                break;
            }
            case Node.CDATA_SECTION_NODE: {
                ret = factory.createCDATASection( node.getNodeValue() );
                break;
            }
            case Node.ENTITY_REFERENCE_NODE: {
                // As importNode does, only the reference is copied: it is read-only, and factory
                // gives it the children of its own declaration of the entity, if any.
                return factory.createEntityReference( node.getNodeName() );
            }
            case Node.PROCESSING_INSTRUCTION_NODE: {
                ret = factory.createProcessingInstruction(
                                node.getNodeName(), node.getNodeValue() );
                break;
            }
            case Node.COMMENT_NODE: {
                ret = factory.createComment( node.getNodeValue() );
                break;
            }
            default: {
                throw new RuntimeException(
                        "Converter#cloneNode(): Internal Error:" +
                        node.getNodeType());
            }
        }
        if( ret != null && node.hasChildNodes() ){
            Node child = node.getFirstChild();
            while( child != null ){
                // A null reference child makes insertBefore append, so children keep their order.
                ret.insertBefore( cloneNode(factory, child) ,null);
                child = child.getNextSibling();
            }
            return ret;
        }
        return ret;

    }

}

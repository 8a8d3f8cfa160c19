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
 * Enhanced tree traversal for DOM documents.
 */
public class TreeTraversal {

	/**
	 * Visitor, which is to be called for each node traversed
	 */
	Visitor visitor;

	/**
	 * Construct the object for the specified visitor
	 *
	 * @param visitor Visitor, which is to be called for each node
	 *        traversed
	 */
	public TreeTraversal(Visitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * Start the DOM tree traversal, starting with the given node.
	 * <p>
	 * The method uses an iterative tree traversal algorithm with a pre
	 * and a post event for each node. Since this is tricky, this will be
	 * explained in some detail here.
	 * <p>
	 * Imagine we have the following document <code>
	 * <pre>
	 * &lt;node0&gt;
	 *    &lt;node1&gt;text1&lt;/node1&gt;
	 *    &lt;node2&gt;
	 *       &lt;node3&gt;text3&lt;/node3&gt;
	 *       &lt;node4&gt;text4&lt;/node4&gt;
	 *    &lt;/node2&gt;
	 *    &lt;node5&gt;text5&lt;/node5&gt;
	 * &lt;/node0&gt;
	 * </pre>
	 * </code> Since we are also interested in document's text content,
	 * we will handle both of &lt;nodeN&gt; and text nodes. The idea of
	 * the implementation is as follows:<br> We immediately visit the
	 * node when first encountered (this is the pre-visit). For nodes,
	 * we leave after children and text before we leave the parent text.
	 * For non-node leaves (text, comments etc), we immediately leave
	 * them after pre-visiting. The example traversal will then look as
	 * follows: <code>
	 * <pre>
	 *    node0-pre (node, non-leaf)
	 *        node1-pre (node, non-leaf)
	 *        text1 (text, leaf)
	 *        node1-post (node, non-leaf)
	 *        node2-pre (node, non-leaf)
	 *             node3-pre (node, non-leaf)
	 *             text3 (text, leaf)
	 *             node3-post (node, non-leaf)
	 *             node4-pre (node, non-leaf)
	 *             text4 (text, leaf)
	 *             node4-post (node, non-leaf)
	 *        node2-post (node, non-leaf)
	 *        node5-pre (node, non-leaf)
	 *        text5 (text, leaf)
	 *        node5-post (node, non-leaf)
	 *    node0-post (node, non-leaf)
	 * </pre>
	 * </code>
	 * <p>
	 * This traversal algorithm  assures that node's children and leaves
	 * are reported between the corresponding <i>pre</i> and <i>post</i>
	 * events. Further, node's pre and post events are guaranteed to
	 * bracket the pre and post events of all node's descendants. Text
	 * can be accumulated between the events.
	 * <p>
	 * The visitor may signal visitor class to end the traversal by
	 * throwing the EndTraversalException checked exception. The
	 * traversal stops immediately, calling neither the corresponding
	 * post event, no post events for any of the parents.
	 * <p>
	 * The visitor may signal traversal to skip the children of the
	 * current node by throwing the ToNextSiblingTraversalException
	 * checked exception from a pre event. The traversal then continues
	 * with the node's post event and its next sibling.
	 * <p>
	 * Short example follow.
	 * <p>
	 * Imagine, you need to accumulate text from some node and all leaf
	 * children of it (non-node nodes are omitted). You don't care
	 * whether this is promiscuous or valid case. For that reason, you
	 * simply call the traverse() method with the corresponding node and
	 * visitor that accumulates the text contents.
	 * <p>
	 * Now imagine, you assume the interested node should conform some
	 * rules for example, it may be only an element and the first child
	 * node must be the &lt;b&gt; element. In this case, you arrange to
	 * take checks in the visitPre() method and throw the
	 * ToNextSiblingTraversalException if the check fails.
	 * <p>
	 * Another example imagines you are looking for something already
	 * found. At any time the condition holds, you may simply throw
	 * EndTraversalException.
	 *
	 *
	 * @param node Start point document node for traversal
	 *
	 * @exception Exception general exception during the traversal
	 */
	public void traverse(final Node node) throws Exception {
		Node myNode = node;
		Node priorNode = null;

		try {
			while (myNode != null) {
				try {
					// Forward pass
					visitPre(myNode);
					priorNode = myNode;
					myNode = myNode.getFirstChild();
				} catch (ToNextSiblingTraversalException t) {
					// Skip the children
					priorNode = myNode;
					myNode = null;
				}

				if (myNode == null) {
					if (priorNode == node) {
					try {
					visitPost(priorNode); // end on start point

					return;
					} catch (ToNextSiblingTraversalException t) {
					return;
					}
					}

					// Try sibling
					myNode = priorNode.getNextSibling();

					if (myNode != null) {
					// Backward pass
					try {
					visitPost(priorNode); // last node on this level
					} catch (ToNextSiblingTraversalException t) {

					}
					}
				}

				while (myNode == null) {
					myNode = priorNode.getParentNode();

					try {
						visitPost(priorNode);
					} catch (ToNextSiblingTraversalException t) {}

					// We reached up to the start point
					if (myNode == node) {
						try {
							visitPost(myNode); // end on start point

							return;
						} catch (ToNextSiblingTraversalException t) {
							return;
						}
					}

					// went above the top
					if (myNode == null) {
						return;
					}

					// Try sibling
					priorNode = myNode;
					myNode = priorNode.getNextSibling();

					if (myNode != null) {
						// Backward pass
						try {
							visitPost(priorNode); // last node on this level
						} catch (ToNextSiblingTraversalException t) {

							// Nothing to do here
						}
					}
				}
			}
		} catch (EndTraversalException e) {

			// Nothing to do here
		}
	}

	/**
	 * Called during the traversal first time the node is met
	 *
	 * @param node document node
	 */
	private void visitPre(final Node node) throws Exception {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			visitor.visitElementPre((Element) node);

			break;
		case Node.ATTRIBUTE_NODE:
			visitor.visitAttributePre((Attr) node);

			break;
		case Node.TEXT_NODE:
			visitor.visitTextPre((Text) node);

			break;
		case Node.CDATA_SECTION_NODE:
			visitor.visitCDATASectionPre((CDATASection) node);

			break;
		case Node.ENTITY_REFERENCE_NODE:
			visitor.visitEntityReferencePre((EntityReference) node);

			break;
		case Node.ENTITY_NODE:
			visitor.visitEntityPre((Entity) node);

			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			visitor.visitProcessingInstructionPre((ProcessingInstruction) node);

			break;
		case Node.COMMENT_NODE:
			visitor.visitCommentPre((Comment) node);

			break;
		case Node.DOCUMENT_NODE:
			visitor.visitDocumentPre((Document) node);

			break;
		case Node.DOCUMENT_TYPE_NODE:
			visitor.visitDocumentTypePre((DocumentType) node);

			// The children of the document type are never traversed.
			throw new ToNextSiblingTraversalException();

		case Node.DOCUMENT_FRAGMENT_NODE:
			visitor.visitDocumentFragmentPre((DocumentFragment) node);

			break;
		case Node.NOTATION_NODE:
			visitor.visitNotationPre((Notation) node);

			break;
		default:
			visitor.visitUnknownPre(node);

			break;
		}
	}

	/**
	 * Called during the traversal last time the node is met
	 *
	 * @param node document node
	 */
	private void visitPost(final Node node) throws Exception {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			visitor.visitElementPost((Element) node);

			break;
		case Node.ATTRIBUTE_NODE:
			visitor.visitAttributePost((Attr) node);

			break;
		case Node.TEXT_NODE:
			visitor.visitTextPost((Text) node);

			break;
		case Node.CDATA_SECTION_NODE:
			visitor.visitCDATASectionPost((CDATASection) node);

			break;
		case Node.ENTITY_REFERENCE_NODE:
			visitor.visitEntityReferencePost((EntityReference) node);

			break;
		case Node.ENTITY_NODE:
			visitor.visitEntityPost((Entity) node);

			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			visitor.visitProcessingInstructionPost((ProcessingInstruction) node);

			break;
		case Node.COMMENT_NODE:
			visitor.visitCommentPost((Comment) node);

			break;
		case Node.DOCUMENT_NODE:
			visitor.visitDocumentPost((Document) node);

			break;
		case Node.DOCUMENT_TYPE_NODE:
			visitor.visitDocumentTypePost((DocumentType) node);

			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			visitor.visitDocumentFragmentPost((DocumentFragment) node);

			break;
		case Node.NOTATION_NODE:
			visitor.visitNotationPost((Notation) node);

			break;
		default:
			visitor.visitUnknownPost(node);

			break;
		}
	}

	/**
	 * Indicates traversal needs to end immediately.
	 */
	public static class EndTraversalException extends Exception {

		public EndTraversalException() {
			super();
		}

		public EndTraversalException(String message) {
			super(message);
		}
	}

	/**
	 * Indicates the children of the current node are to be skipped and
	 * traversal is to continue with the node's post-visit.
	 */
	public static class ToNextSiblingTraversalException extends Exception {

		public ToNextSiblingTraversalException() {
			super();
		}

		public ToNextSiblingTraversalException(String message) {
			super(message);
		}
	}
}

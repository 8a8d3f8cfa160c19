/*
 * Base for the items a Manifest references, with four kinds: raw bytes (General), a DOM node
 * wrapped in an Object (EmbededDOMXML), an external DOM document (ExternalDOMXML) and an input
 * stream (File). Building a Reference element is split between the base class, which emits
 * Transforms and DigestMethod, and the subclass, which adds IDREF or URI and a DigestValue
 * computed with the shared digester. A null uri marks an internal item identified by id.
 * writeObject emits the Object content of internal items, while the external kinds throw. The
 * digester must be set through setDigestMethod before createObjectReferenceElement is called, and
 * internal items also need an id.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ObjectReference {

    /**
     * Null means internal (referenced by IDREF); any non-null value, even an empty one, makes
     * isExternal() true.
     */
    String uri;
    String id, type;
    /**
     * Transforms in the order they are applied and listed; null until the first addTransform.
     */
    Vector transforms;
    /**
     * Digest engine that each subclass resets before use; General also writes to it as an
     * OutputStream.
     */
    protected DigestMethod digester;

    protected ObjectReference() {
        uri = null;
        id = null;
    }

    protected ObjectReference(String uri) {
        this.uri = uri;
        this.id = null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isExternal() {
        return uri != null;
    }

    public void addTransform(Transform transformer) {
        if(transforms == null)
            transforms = new Vector();
        transforms.addElement(transformer);
    }

    public void setDigestMethod(DigestMethod digester) {
        this.digester = digester;
    }

    protected DigestMethod getDigestMethod() {
        return digester;
    }

    protected Element createObjectReferenceElement(Document factory) throws TransformException {
        // Indentation text nodes are placed between children; a Transforms element appears only
        // when at least one transform was added.
        Element or = factory.createElement("Reference");
        or.appendChild(factory.createTextNode("\n      "));
        if(transforms != null) {
            Element transformsElement = factory.createElement("Transforms");
            for(int i = 0; i < transforms.size(); i++) {
                Transform transform = (Transform)transforms.elementAt(i);
                // Each transform supplies its own element, and the elements are listed in the
                // order the transforms run.
                Element transformElement = transform.createTransformElement(factory);
                transformsElement.appendChild(factory.createTextNode("\n        "));
                transformsElement.appendChild(transformElement);
            }
            transformsElement.appendChild(factory.createTextNode("\n      "));
            or.appendChild(transformsElement);
            or.appendChild(factory.createTextNode("\n      "));
        }

        Element digestMethod = factory.createElement("DigestMethod");
        // The Algorithm URI is taken from the digester, so the parser can choose the same method
        // through DigestMethod.getInstance.
        digestMethod.setAttribute("Algorithm", digester.getURI());
        or.appendChild(digestMethod);
        or.appendChild(factory.createTextNode("\n      "));
        return or;
    }

    /**
     * Writes the Object content for internal items; external kinds throw instead.
     */
    protected abstract void writeObject(Writer writer) throws IOException;

    public String getId() {
        return id;
    }

    static class General extends ObjectReference {

        /**
         * Payload bytes: digested directly when external, and written Base64-encoded in an Object
         * when internal.
         */
        byte data[];

        public General(byte data[]) {
            this.data = data;
        }

        public General(byte data[], String uri) {
            super(uri);
            this.data = data;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            Element or = super.createObjectReferenceElement(factory);
            // External items are identified by URI, internal ones by IDREF.
            if(isExternal())
                or.setAttribute("URI", uri);
            else
                or.setAttribute("IDREF", id);
            Element digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");
            digester.reset();
            byte digest[];
            // An external item digests its raw bytes. An internal one digests the UTF-8 text of
            // the Object element from writeObject0, so the digest covers exactly what writeObject
            // later emits, apart from the indentation and newline around it.
            if(isExternal()) {
                digester.write(data);
                digest = digester.getDigest();
            } else {
                try {
                    // close flushes the buffered encoder into the digester before getDigest is
                    // called; without it, trailing characters could be left out of the digest.
                    Writer wr = new OutputStreamWriter(digester, "UTF8");
                    writeObject0(wr);
                    wr.close();
                }
                catch(UnsupportedEncodingException uee) {
                    throw new RuntimeException("`UTF8' is not supported.");
                }
                catch(IOException ioe){ }
                digest = digester.getDigest();
            }
            digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
            or.appendChild(digestValue);
            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        private void writeObject0(Writer writer) throws IOException {
            // Attributes use single quotes, and Type is written only when set; the payload goes
            // out as Base64 on its own indented line.
            writer.write("<Object Encoding='");
            writer.write("http://www.w3.org/2000/01/xmldsig/base64");
            writer.write("' Id='");
            writer.write(id);
            writer.write("'");
            if(type != null) {
                writer.write(" Type='");
                writer.write(type);
                writer.write("'");
            }
            writer.write(">\n    ");
            Base64.encode(data, 0, data.length, writer);
            writer.write("\n  </Object>");
        }

        protected void writeObject(Writer writer) throws IOException {
            // Only internal items have content to write.
            if(isExternal())
                throw new RuntimeException("Internal Error");
            writer.write("  ");
            writeObject0(writer);
            writer.write("\n");
        }

    }

    static class EmbededDOMXML extends ObjectReference {

        Node resource;
        Element objectElement;

        public EmbededDOMXML(Node node, String id) {
            resource = node;
            setId(id);
            objectElement = null;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            // The wrapper is built once and cached, so repeated calls do not wrap again and a
            // later setType has no effect.
            if(objectElement == null) {
                // The wrapper is created in the resource's own document, or in the resource itself
                // when it is a Document, so that appendChild works without importing the node.
                Document factory4obj = resource.getNodeType() == Node.DOCUMENT_NODE ?
                                       (Document)resource : resource.getOwnerDocument();
                objectElement = factory4obj.createElement("dsig:Object");
                objectElement.setAttribute("xmlns:dsig", "http://www.w3.org/2000/01/xmldsig/");
                objectElement.setAttribute("xmlns", "");
                objectElement.setAttribute("Id", id);
                if(type != null)
                    objectElement.setAttribute("Type", type);
                // appendChild moves the resource under the wrapper and takes it out of its current
                // parent.
                objectElement.appendChild(resource);
            }
            TransformObject to = new TransformObject(objectElement);
            if(transforms != null) {
                for(int i = 0; i < transforms.size(); i++) {
                    Transform trans = (Transform)transforms.elementAt(i);
                    trans.transform(to);
                }
            }
            byte data[] = to.getOctets();
            // As in Manifest, the fallback canonicalizer is added before super runs, so it is
            // listed in the Reference.
            if(data == null) {
                Transform trans = new W3CCanonicalizer();
                addTransform(trans);
                trans.transform(to);
                data = to.getOctets();
            }
            Element or = super.createObjectReferenceElement(factory);
            or.setAttribute("IDREF", id);
            Element digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");
            digester.reset();
            digester.write(data);
            byte digest[] = digester.getDigest();
            digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
            or.appendChild(digestValue);
            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        /**
         * Writes the cached wrapper, so createObjectReferenceElement must have run first.
         */
        protected void writeObject(Writer writer) throws IOException {
            writer.write("  ");
            try {
                DOMUtil.write(writer, objectElement);
            } catch(Exception ex) {
                ex.printStackTrace();
                throw new IOException("Can't write Object element:" + ex);
            }
            writer.write("\n");
        }
    }

    static class ExternalDOMXML extends ObjectReference {

        Document resource;
        Element objectElement;

        public ExternalDOMXML(Document doc, String uri) {
            super(uri);
            resource = doc;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            // The digest covers the document element after the transforms run, or its W3C
            // canonical form when they yield no octets.
            TransformObject to = new TransformObject(resource.getDocumentElement());
            if(transforms != null) {
                for(int i = 0; i < transforms.size(); i++) {
                    Transform trans = (Transform)transforms.elementAt(i);
                    trans.transform(to);
                }
            }
            byte data[] = to.getOctets();
            if(data == null) {
                Transform trans = new W3CCanonicalizer();
                addTransform(trans);
                trans.transform(to);
                data = to.getOctets();
            }
            Element or = super.createObjectReferenceElement(factory);
            or.setAttribute("URI", uri);
            Element digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");
            digester.reset();
            digester.write(data);
            byte digest[] = digester.getDigest();
            digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
            or.appendChild(digestValue);
            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        protected void writeObject(Writer writer) throws IOException {
            // External documents are referenced only by URI and are never written as Objects.
            throw new RuntimeException("Internal Error");
        }
    }

    public static class File extends ObjectReference {

        InputStream fis;

        public File(InputStream is, String uri) {
            super(uri);
            fis = is;
        }

        public Element createObjectReferenceElement(Document factory) throws TransformException {
            Element or = super.createObjectReferenceElement(factory);
            or.setAttribute("URI", uri);
            Element digestValue = factory.createElement("DigestValue");
            digestValue.setAttribute("Encoding", "http://www.w3.org/2000/01/xmldsig/base64");
            digester.reset();
            int i = 0;
            // The stream is read to its end in 16 KiB chunks, each chunk fed to the digester using
            // only the bytes actually read; it is not closed here.
            byte data[] = new byte[16 * 1024];
            try {
                while((i = fis.read(data)) != -1)
                    digester.write(data, 0, i);
            }
            catch(IOException ex) {
                // Read errors are reported as TransformException.
                throw new TransformException("Can't read data from file:" + ex);
            }
            byte digest[] = digester.getDigest();
            digestValue.appendChild(factory.createTextNode("\n        " + Base64.encode(digest) + "\n      "));
            or.appendChild(digestValue);
            or.appendChild(factory.createTextNode("\n    "));
            return or;
        }

        protected void writeObject(Writer writer) throws IOException {
            // File content is referenced only by URI and is never embedded.
            throw new RuntimeException("Impossible write object:Internal Error");
        }
    }

}

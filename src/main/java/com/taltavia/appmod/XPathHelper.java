package com.taltavia.appmod;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Category;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XPathHelper uses pool to recycle XPathContext objects to minimize the
 * number of object creations
 *
 */
public class XPathHelper
{
    private static Category syslog = Category.getInstance(XPathHelper.class.getName());
    /**
     * The pool is static, so all instances share it. Every access synchronizes on this vector.
     */
    private static Vector pool = new Vector();
    private static int maxPoolSize = 10;

    /**
     * Returns maximum pool size
     */
    public static int getMaxPoolSize()
    {
	    return maxPoolSize;
    }

    /**
     * Sets pool size
     */
    public static void setMaxPoolSize(int aMaxPoolSize)
    {
	    maxPoolSize = aMaxPoolSize;
    }

    /**
     * Gets an XPathContext from the pool. If there is no object to be
     * recycled in the pool, a new object is created
     */
    public XPathContext getContextFromPool()
    {
        synchronized(pool)
        {
            if (pool.isEmpty())
                return new XPathContext();

            // The oldest context is taken and reset, so no state from its previous evaluation is
            // carried over.
            XPathContext xp = (XPathContext)pool.elementAt(0);
            xp.reset();
            pool.removeElementAt(0);
            return xp;
        }
    }

    /**
     * Puts an XPathContext back to the pool for reuse
     */
    public void putContextToPool(XPathContext xp)
    {
        synchronized (pool)
        {
            // When the pool is full, the returned context is dropped. Lowering the maximum does
            // not shrink a pool that is already larger.
            if (pool.size() >= maxPoolSize)
                return;
            pool.addElement(xp);
        }
    }

    /**
     * Finds if a node has a branch associated with given xpath string
     * @param path - XPath string
     * @return true if path can be processed, false otherwise
     */
    public boolean hasPath(Node node, String path) throws TransformerException
    {
    	// this has no path, return true
        if (path == null)
            return true;

        if (node == null)
            return false;

        XPathContext xpathSupport = getContextFromPool();

        // A Document node carries no namespace declarations, so prefixes are resolved against its
        // root element.
        PrefixResolverDefault prefixResolver = new PrefixResolverDefault((node.getNodeType() == Node.DOCUMENT_NODE) ? ((Document) node).getDocumentElement() : node);

        // Use the current node as the starting node.
        XPath xpath = new XPath(path, null, prefixResolver, XPath.SELECT, null);

        // Execute the XPath, and have it return the result
        XObject result = xpath.execute(xpathSupport, node, prefixResolver);

        // The context is returned to the pool only after the expression has run.
        putContextToPool(xpathSupport);

        // The standard XPath boolean rules apply: a non-empty node-set, a non-zero number or a
        // non-empty string give true. For example, count(x) evaluating to 0 gives false.
        return result.bool();
    }

    /**
     * Gets the object from the node using given xpath string
     * @param path - XPath string
     * @return value of the node if a branch exists, null otherwise
     */
    public XObject getObject(Node node, String path) throws TransformerException
    {
        if (path == null)
            return null;

        if (node == null)
            return null;

        XPathContext xpathSupport = getContextFromPool();

        PrefixResolverDefault prefixResolver = new PrefixResolverDefault((node.getNodeType() == Node.DOCUMENT_NODE) ? ((Document) node).getDocumentElement() : node);

        // Use the current node as the starting node.
        XPath xpath = new XPath(path, null, prefixResolver, XPath.SELECT, null);

        // Execute the XPath, and have it return the result
        XObject result = xpath.execute(xpathSupport, node, prefixResolver);

        putContextToPool(xpathSupport);

        return result;
    }
}

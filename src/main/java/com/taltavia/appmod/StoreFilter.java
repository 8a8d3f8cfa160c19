package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Category;
import org.w3c.dom.Node;

/**
 * Decides from the root element whether a document is archived, using lists read from Cfg once at
 * class load.
 */
public class StoreFilter
	{
	/** Class syslog */
	private static Category syslog = Category.getInstance(StoreFilter.class.getName());
	/**
	 * Filled on first use from whichever list is active and never cleared.
	 */
	private static Vector docNames = new Vector();
	//string of tag names or XPath strings split by "," or space
	//documents matching an entry of this string won't be stored
	private static String discardTags = Cfg.getProperty("discardElementNames");
	//string of tag names or XPath strings split by "," or space
	//documents matching an entry of this string will be stored
	private static String saveTags = Cfg.getProperty("saveElementNames");

    /**
     * Check whether it's need to archive this document.
     * If the save list is set, the document is saved only if it matches
     * an XPath string or root element name from it.
     * Otherwise, if the discard list is set, the document is not saved
     * when it matches an entry of that list.
     * @param rootElement root element of document
     * @return boolean
     */
	public static boolean isDocumentToSave(Node rootElement)
		{
		// A null root is always saved.
		if (rootElement == null)
			return true;
        // A non-empty saveElementNames takes precedence, and discardElementNames is then ignored.
        if (saveTags != null && saveTags.length() != 0)
        	{
        	try
	        	{
    	    	if (docNames.size() == 0)
        			constructVectorOfTagNames(saveTags);
	        	
        		// Each entry is tried first as an XPath, then matched against the root's local
        		// name. An XPath error saves the document.
        		for (int i = 0; i < docNames.size(); i++)
    	    		{
	    	    	String scXpath = (String)docNames.get(i);
	    	    	if (xPathCase(rootElement, scXpath))
	       				{
        				syslog.debug("save document with XPath String: " +
        					scXpath);
        				return true;
	    	    		}
        			}
        			if (docNames.contains(DOMUtil.getLocalPart(rootElement)))
	        			{
	    	    		syslog.debug("save document with root element: " +
    	    				DOMUtil.getLocalPart(rootElement));
	        			return true;
	        			}
        		else
    	    		return false; 
        		}
        	catch (TransformerException e)
	        	{
    	    	syslog.warn("isDocumentToSave:" + e);
        		return true;
	        	}
        	catch (RuntimeException e)
        		{
        		//probably can't create XPathFactory instance
				return true;
        		}
        	}
        else
        	{
   		    // With neither list set, every document is saved.
   		    if (discardTags == null || discardTags.length() == 0)
   		    	return true;
   			
    		//on first pass create vector of tag names
    		//one pass for all documents 
    		if (docNames.size() == 0)
    			constructVectorOfTagNames(discardTags);
    		try
    			{
	        	for (int i = 0; i < docNames.size(); i++)
    	    		{
	    	    	String scXpath = (String)docNames.get(i);
	    	    	if (xPathCase(rootElement, scXpath))
	       				{
        				syslog.debug("ignore document with XPath String: " +
		    	   				scXpath);
        				return false;
	    	    		}
    	    		}
        		}
    		catch (TransformerException e)
    			{
	        	syslog.warn("isDocumentToSave:" + e);
    			return true;
    			}
    		catch (RuntimeException e)
    			{
				//probably can't create XPathFactory instance
				return true;
				}
	    	if (docNames.contains(DOMUtil.getLocalPart(rootElement)))
	    		{
				if (syslog.isDebugEnabled())
					syslog.debug("ignore document with root element: " +
						DOMUtil.getLocalPart(rootElement));
	    		return false;
	    		}
    		else
	    		return true; 
        	}
        }
    
    private static void constructVectorOfTagNames(String tagNames)
    	{
    	// Commas and spaces both separate entries, and runs of them give no empty entries. For
    	// example "a, b" gives "a" and "b".
    	StringTokenizer token = new StringTokenizer(tagNames, ", ");
        while(token.hasMoreElements()){
			 docNames.add(token.nextToken());
		}
    	}
   
    private static boolean xPathCase(Node node, String path)
    	throws javax.xml.transform.TransformerException
		{
    	// A new helper is created for every check.
    	return new XPathHelper().hasPath(node, path);
		}
	}

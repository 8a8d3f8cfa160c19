/*
 * Sends an XML request to an application system through an Oracle stored function and splits the
 * XML reply back into two strings. Every instance shares one static connection cache. The first
 * constructor reads the database settings from configuration, and any constructor builds the cache
 * when it is missing or was dropped after a fatal error; each instance is counted. processXmlEvent
 * wraps the request with formRequestMode3 and writes it into a temporary server-side CLOB. It then
 * calls processExtXMLRequest, reads the reply CLOB into text and hands it to getRequestMode3.
 * close decrements the count, and the last open instance closes the cache.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Ora8ExtAppConnector. <BR>
 * Passes XML requests to the application system through an Oracle stored function.
 */
public class Ora8ExtAppConnector extends ApplicationEventProcessorSpi {

  private static Category syslog = Category.getInstance(Ora8ExtAppConnector.class.getName());

  /**
	 *  DB URL.
	 */
  public static String dbURL = null;
  
  /**
	 *  DB user.
	 */
  public static String dbUser = null;
  
  /**
	 *  DB password.
	 */
    public static String dbPasswd = null;
    
	/**
	 * This lock guards the creation of the shared cache and the count of open instances.
	 */
	private static Object lock = new Object();

  
  /**
	 *  Set when a fatal error closed the cache; the next constructor then builds a new one.
	 */
    protected static volatile boolean fatalFlag = false;
    
    /**
     * Shared connection cache. The last close closes and nulls it. A fatal SQL error in
     * processXmlEvent closes it but leaves it non-null, so constructors test fatalFlag as well as
     * null.
     */
    protected static OracleConnectionCacheImpl ds; 

	/**
	 * Instances made and not yet closed; counted under lock.
	 */
	private static int ds_count = 0;
	/**
	 * Per-instance guard, so calling close twice on one instance lowers ds_count only once.
	 */
	private boolean closed = false;
 
    /**
	 *  Ora8ExtAppConnector constructor. <BR> 
     * @throws ConnectorException 
	 */
    public Ora8ExtAppConnector() throws ConnectorException {   
     
		try {
        
		  // The connection cache is static and shared by every instance. Once dbURL is set, later
		  // constructors skip reading the configuration and only create the cache if it is missing
		  // or was closed by a fatal error.
		  if (dbURL != null){ 
            // Holding the lock keeps concurrent constructors from each building a cache.
            synchronized(lock){
              if ( ds == null || fatalFlag){
                // The flag is cleared while the lock is held, so only one constructor rebuilds
                // after a fatal error.
                fatalFlag = false;
                ds = new OracleConnectionCacheImpl();
                ds.setURL(dbURL);
                ds.setUser(dbUser);
                ds.setPassword(dbPasswd);
        	    // At most 10 connections are handed out by the cache.
        	    ds.setMaxLimit(10);
        	    syslog.debug("::Ora8ExtAppConnector:active size="+ds.getActiveSize()
        	    +", cache size="+ds.getCacheSize()+", max limit="+ds.getMaxLimit()
        	    +", min limit="+ds.getMinLimit()+", schema="+ds.getCacheScheme());
              }
              // Counted whether or not the cache was just built, so each instance needs exactly
              // one close to balance it.
              ds_count++;
            }
            // Skips re-reading configuration on every constructor after the first.
            return;
          }
          
          // Settings come from the appURL, appUser and appPassword properties.
          dbURL = Cfg.getProperty("appURL");
          dbUser = Cfg.getProperty("appUser");
          dbPasswd = Cfg.getProperty("appPassword");
          if ((dbURL == null) || (dbUser == null) || (dbPasswd == null)) {
            syslog.error("::Ora8ExtAppConnector:Invalid value(s): appURL | appUser | appPassword");
            // A missing setting ends the whole JVM with status -1 instead of throwing.
            System.exit(-1);
          }
         
          // Same creation and counting as the branch above, now with freshly read settings.
          synchronized(lock){
            if ( ds == null || fatalFlag){
              fatalFlag = false;
              ds = new OracleConnectionCacheImpl();
              ds.setURL(dbURL);
              ds.setUser(dbUser);
              ds.setPassword(dbPasswd);
        	  ds.setMaxLimit(10);
        	  syslog.debug("::Ora8ExtAppConnector:active size="+ds.getActiveSize()
        	  +", cache size="+ds.getCacheSize()+", max limit="+ds.getMaxLimit()
        	  +", min limit="+ds.getMinLimit()+", schema="+ds.getCacheScheme());
            }
            ds_count++;
          }       
        
		} 
        catch (SQLException e) {
			
			syslog.error(e + "", e);
			// Cache setup failures reach the caller wrapped as ConnectorException.
			throw new ConnectorException(e);
		}

	}

	/**
	 * Case-insensitive substring match on the message. For example, a SQLException reading "Io
	 * exception: Broken pipe" lowercases to contain "broken pipe" and is fatal. Any non-SQL
	 * exception is never fatal.
	 */
	public boolean isFatal(Exception ex) {

		// This method discovers if exception fatal.
		boolean is_fatal = false;
		if ((ex instanceof SQLException)
			&& ((ex.getMessage().toLowerCase().indexOf("broken pipe") != -1)
				|| (ex.getMessage().toLowerCase().indexOf("connection reset by peer") != -1)
				|| (ex.getMessage().toLowerCase().indexOf("no more data") != -1))) {
			is_fatal = true;
		}
		return is_fatal;
	}

  
 
    
    /**
	 *  processXmlEvent. <BR> 
	 * @param request application data and ext-info
	 * @return reply application data and ext-info, or null on non-zero status
     * @throws ConnectorException 
	 */
    
    public String[] processXmlEvent(String[] request) throws ConnectorException {
      String invokeString;
      Connection conn = null;
      CallableStatement cstmt = null;
      CLOB inClob = null;

      // Collects the reply text; it is read only after the finally block has released the
      // connection.
      StringWriter sw = new StringWriter(16384);
      
      // Built before the try, so failures while forming the request are not caught or rolled back
      // here.
      String req = formRequestMode3( request );
              
      if (syslog.isDebugEnabled())          
        syslog.debug("processXmlEvent: <- request="+req);
        
	  try {
	  
          conn = ds.getConnection();
          // Autocommit is off, so LOB work and the function call commit or roll back as one unit.
          conn.setAutoCommit(false);
         
          // Creates a server-side temporary CLOB; the true argument asks for it to be cached.
          // Parameter 1 is both input and output, hence null in and the locator read back out.
          invokeString =  "{call DBMS_LOB.createTemporary(?,true)}";
          cstmt = conn.prepareCall(invokeString);
          ((OracleCallableStatement)cstmt).setClob(1,null);
          cstmt.registerOutParameter(1,Types.CLOB);
          cstmt.execute();
          inClob = (CLOB)((OracleCallableStatement)cstmt).getClob(1);
          
          Writer w;
          // Request text goes into the LOB through its character stream; close pushes the buffered
          // text into the LOB.
          w = inClob.getCharacterOutputStream();
          w = new BufferedWriter(w);
          w.write(req);
          w.flush();
          w.close();
          
          // Parameter 1 returns an integer status, 2 passes the request CLOB and 3 receives the
          // reply CLOB.
          invokeString = "{? = call processExtXMLRequest(?,?)}";
          cstmt.close();
          cstmt = conn.prepareCall(invokeString);
          ((OracleCallableStatement)cstmt).setClob(2,inClob); 
          
          cstmt.registerOutParameter(1,Types.INTEGER);
          cstmt.registerOutParameter(3,Types.CLOB);
          
          cstmt.execute();
          // Zero means success; anything else takes the early-return path.
          int status = cstmt.getInt(1);
          
          // A non-zero status rolls back, frees any reply LOB and returns null to the caller. The
          // finally block still closes the connection.
          if (status != 0)         
          {
            syslog.warn("processXmlEvent: status = "+status);
            CLOB rep = (CLOB)((OracleCallableStatement)cstmt).getClob(3);
            if(rep != null) rep.freeTemporary();
            conn.rollback();
            return null;
          }

          CLOB outClob=null;
          BLOB outBlob=null;
          
          outClob = (CLOB)((OracleCallableStatement)cstmt).getClob(3);

           // readLine drops line terminators, so each line is written back with a newline, the
           // line end an XML parser reads for any of them.
           LineNumberReader lnr = new LineNumberReader(new BufferedReader(outClob.getCharacterStream()));          
           String line = "";          
           while ((line = lnr.readLine()) != null){
             sw.write(line);        
             sw.write('\n');
           }
           sw.flush();
           lnr.close();
           sw.close();
          
           // The reply LOB is freed on the server before commit. The request LOB is freed in
           // finally.
           invokeString = "{call DBMS_LOB.freeTemporary(?)}";
           cstmt.close();
           cstmt = conn.prepareCall(invokeString);
           ((OracleCallableStatement)cstmt).setClob(1,outClob);
           cstmt.execute();
          
          
          
          conn.commit();
          
      } catch (SQLException e) {
        
        // The transaction is rolled back on every SQL failure. Only messages isFatal recognises
        // also drop the cache.
        syslog.error("processXmlEvent:"+e, e);
        try {
          
          if(conn != null){  
            conn.rollback();
          }

          // On a connection-level failure the whole shared cache is closed, not just this
          // connection; the next constructor builds a new one.
          if(isFatal(e))
          {
            ds.close();
            fatalFlag = true;
          }
         
        } catch(SQLException ee){}
        
        // Errors from rollback or from closing the cache are swallowed, so the original exception
        // is the one wrapped.
        throw new ConnectorException(e);
      
      } catch (UnsupportedEncodingException e) {
        
        // This catch has to precede the IOException one because UnsupportedEncodingException is a
        // subclass of it.
        syslog.error("processXmlEvent:"+e);
        try {
          
          if(conn != null){  
            conn.rollback();
          }
        } catch(SQLException ee){}
        
        throw new ConnectorException("Encoding:"+e.getMessage());
        
      } catch (IOException e) {
        
        syslog.error("processXmlEvent:I/O error:"+e, e);
        try {
          if(conn != null){  
            conn.rollback();
          }
        } catch(SQLException ee){}
  
        throw new ConnectorException("I/O:"+e.getMessage());

      } finally {
                 
        // Also runs after the early return null. Autocommit is restored before close, since the
        // connection goes back to the shared cache.
        try{
          if(conn != null) {
            if(cstmt != null) {
              cstmt.close();
              cstmt = null;
            }
            if(inClob != null) inClob.freeTemporary();
            conn.setAutoCommit(true);
            conn.close();
          }
         }    
          catch(SQLException ex)
         {
         }
 
      }
      String[] answer = new String[2];
	  try {
        // Any parse failure, including a null reply[0] path error, becomes a ConnectorException
        // with a fixed message.
        answer = getRequestMode3(sw.toString());    
      } catch (Exception ex) {
        syslog.error("processXmlEvent: ex: "+ex, ex);
        throw new ConnectorException("Cant parse reply from app. sys");
      } 

      if (syslog.isDebugEnabled())
      {
        syslog.debug("processXmlEvent: -> [0]="+answer[0]+", [1]="+answer[1]);
      }

      return answer;

    }

    /**
	 * @param stan
	 * @param data
	 */
	public void saveRawRequest( String stan, String data) throws ConnectorException {
		// Does nothing; raw requests are not stored.
		;
	}
    
	/**
	 *  close. <BR> 
	 */
	public void close() {
        // The last open instance to close closes the cache. The next constructor call will build a
        // new one.
        synchronized(lock){
          // Example: two open instances give ds_count 2. The first close leaves 1 and the cache
          // stays; the second reaches 0, closes the cache and nulls it.
          if ( !closed && --ds_count == 0 && ds != null) 
          {
            try { 
              ds.close();
              ds = null;
            } catch (SQLException e){
            }
          }
          // Set even when the cache was absent, so a later close on this instance changes nothing.
          closed = true;
        }
  
	}
 
    
    /**
	 * @param req application data and ext-info
	 * @return request document
	 */
	protected static String formRequestMode3( String[] req){
      // Values are pasted in as raw markup without escaping. With the default root, req[0]="<a/>"
      // and req[1]="<ext-info/>" give
      // "<approot><application-data><a/></application-data><ext-info/></approot>".
      String request;
      
      String approot = Cfg.getProperty("appRootElement", "approot");
      request  = "<" + approot + ">";
      request += "<application-data>";
      request += req[0];
      request += "</application-data>";
      
      request += req[1];
       
      request += "</" + approot + ">";
      
      return request;
    }
    
	/**
	 * @param rep reply document
	 * @return application data and ext-info
	 */
	protected String[] getRequestMode3( String rep) throws Exception{ 
        Element repl = null;
        
        
        if(syslog.isDebugEnabled()){
            syslog.debug("getRequestMode3: <- rep=" + rep);
        }
	
            String[] reply = new String[2];
            try {
                // A default factory is not namespace aware, so tag lookups below match qualified
                // names as written.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = null;
                
                builder = factory.newDocumentBuilder();
                // external entities are not resolved
                builder.setEntityResolver(new EntityResolver() {
                    // Every external entity or DTD resolves to empty input, so nothing outside the
                    // reply is fetched.
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                
                Document document = null;
                
                document = builder.parse(new InputSource(new StringReader(rep)));
                
                repl = document.getDocumentElement();
           
            } catch (Exception e) {
                syslog.error("getRequestMode3:Cant' parse response from app. sys " + e);
                throw new ConnectorException("Can't parse reply document from app. sys: " + e);
            }
      
     
            Node appData = null;
            // Searches all descendants in document order; only the first match is used.
            NodeList appList = repl.getElementsByTagName("application-data");
            if (appList == null)
            {
                throw new ConnectorException("Ora8ExtAppConnector::getRequestMode3: AppSystem return invalid document ");                
            }
            // item(0) is null when no application-data element exists, which leads to a null
            // reply[0].
            appData = appList.item(0);
           
            Node trueAppData = null;
            if(appData != null){
                
                if(DOMUtil.getLocalPart(appData).equals("application-data"))
                {
                    // first element child of application-data
                    Node n = appData.getFirstChild();
                    
                    // Skips whitespace text, comments and other non-element children to reach the
                    // first element child.
                    while(n != null && n.getNodeType() != Node.ELEMENT_NODE) 
                    {
                        n = n.getNextSibling();
                    }
                    
                    if (n != null) 
                    {
                        trueAppData = n;
                    }
                    
                } 
                else if(appData.getChildNodes().getLength() >= 1)
                {
                    // In this branch the child at index 1 is taken; item returns null when only
                    // one child exists.
                    trueAppData = appData.getChildNodes().item(1);
                }
            }

     
            Node extInfo = null;
            // An ext-info element is required; without one the reply is rejected.
            appList = repl.getElementsByTagName("ext-info");
            if (appList == null)
            {
                throw new ConnectorException("Ora8ExtAppConnector::getRequestMode3: AppSystem return empty extInfo ");                
            }
            if (!(appList.getLength() == 0))
            {
                extInfo = appList.item(0);
            }
            if (extInfo == null)
            {
                throw new ConnectorException("Ora8ExtAppConnector::getRequestMode3: AppSystem return empty extInfo ");                
            }
           
            if(trueAppData == null){
                reply[0] = null;
            } else {
                // reply[0] is the serialized inner element, not the application-data wrapper. For
                // "<approot><application-data><r>1</r></application-data><ext-info>x</ext-info></approot>"
                // it comes from <r>1</r>.
                reply[0] = DOMUtil.toString(trueAppData);
            } 
            
            // reply[1] keeps the ext-info element itself, matching the req[1] shape
            // formRequestMode3 expects.
            reply[1] = DOMUtil.toString(extInfo);
            
            if(syslog.isDebugEnabled()){
                syslog.debug("getRequestMode3: -> [0]=" + reply[0] +", [1]=" + reply[1] );
            }
        
            return reply;  

    }
}

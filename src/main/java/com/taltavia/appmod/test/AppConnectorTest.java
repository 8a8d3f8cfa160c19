/*
 * Command-line test client that replays a script of requests against an application server and
 * checks the signature on each reply. main configures logging and security providers, loads the
 * whole script into the static strs iterator, then runScript passes each line to
 * processScriptLine. For each line, processScriptLine either sends the raw request through
 * processXmlRequest, or wraps it in a signed Document written to a .bak file, sends that over a
 * socket or as an HTTP form post, and verifies the reply with XMLVerifier. Static state (strs,
 * hasRouter, logIS, logFile, fileTotal) is shared across calls, so readTestScript and the
 * hasRouter setup must run before runScript.
 */
package com.taltavia.appmod.test;

import com.taltavia.appmod.AppUtils;
import com.taltavia.appmod.FileAttache;
import com.taltavia.appmod.Router;
import com.taltavia.appmod.XMLVerifier;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import sun.security.provider.Sun;

public class AppConnectorTest{
    
    /**
     * Built from config as APPMODDIR, LOGSDIR and LOGFILE joined by the platform separator. The
     * static block below sets it to null when LOGFILE is unset or empty.
     */
    private static String logFile = Cfg.getProperty("APPMODDIR","")+
    File.separator+Cfg.getProperty("LOGSDIR")+
    File.separator+Cfg.getProperty("LOGFILE");
    
    /**
     * Number of passes of the outer loop in processScriptLine. It is reset to 1 for every script
     * line.
     */
    private static int fileTotal = 1;
    /**
     * log4j properties source, set once by the static block. It holds the file named by the
     * log4j.configuration URL, or else the classpath resource log4j.properties, or null when
     * neither can be opened.
     */
    private static InputStream logIS;
    
    static {
		  // Static initializers run in textual order, so this block sets log4j.defaultInitOverride
		  // before the syslog field below obtains its Category.
		  try{
		      if(Cfg.getProperty("LOGFILE") == null || Cfg.getProperty("LOGFILE").length() == 0)
		    	  logFile = null;
		      String log4jCfg = System.getProperty("log4j.configuration");
		      if (log4jCfg != null) {
		        try {
		        // The property is read as a URL and only its path part is opened. For example,
		        // file:/etc/app/log4j.properties opens /etc/app/log4j.properties.
		        java.net.URL url = new java.net.URL(log4jCfg);
		        log4jCfg = url.getFile();
		        logIS = new java.io.FileInputStream(log4jCfg);
		        }
		        catch (Exception e){
		        System.err.println("warn:SRV:log4j:init:can't get "+log4jCfg);
		        // Removing the unreadable setting keeps log4j's own default initialisation from
		        // trying the same location again.
		        Properties tmpProps = System.getProperties();
		        tmpProps.remove("log4j.configuration");
		        System.setProperties(tmpProps);
		        }
		      }
		      // Fallback used when the property is absent or could not be opened.
		      if(logIS == null) {
		        ClassLoader cl = ClassLoader.getSystemClassLoader();
		        logIS = cl.getResourceAsStream("log4j.properties");
		      }
		      // log4j's default initialisation is suppressed only when both a properties stream
		      // and a log file exist, because then initLog applies the rewritten properties
		      // itself.
		      if (logIS != null && logFile != null)
		    	  System.setProperty("log4j.defaultInitOverride","true");
		      else
		    	  System.setProperty("log4j.defaultInitOverride","false");
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		        System.err.println("SRV:log4j:init: "+e);
		    }
   }
    
    /**
     * Lines of the script loaded by readTestScript. runScript throws a NullPointerException if it
     * is called before this is set.
     */
    private static Iterator strs = null;
    private static TestApplicationMgr tam = new TestApplicationMgr();
    /**
     * True only when the hasRouter config value is exactly "true". It then makes processXmlRequest
     * handle requests in-process through Router instead of over a socket.
     */
    private static boolean hasRouter = false;
    private static Category syslog = Category.getInstance(AppConnectorTest.class.getName());
    
    AppConnectorTest() {
    }
    /**
     * Reads the entire script into memory before anything is sent. An empty file yields an empty
     * iterator, so runScript does nothing.
     */
    private static Iterator readTestScript(String  fname) throws IOException {
      LineNumberReader lnr = new LineNumberReader( new FileReader(fname));
      Vector result = new Vector();
      String s;
      while( (s = lnr.readLine()) != null) {
        result.add(s);
      }
      syslog.debug(":readTestScript: client script contain "+result.size()+" lines.");
      return result.iterator();
    }
    /**
     * Lines run strictly in order. A parse exception from processScriptLine is not caught here, so
     * it ends the whole run at that line.
     */
    public void runScript() throws Exception{
        while(strs.hasNext()){
            processScriptLine((String)strs.next());
        }
    }
    /**
     * Parses one script line of the form described in prUsage, then sends countTestLine requests
     * per file. Per-request failures are logged and skipped, but a line with neither request=[ nor
     * file=[ throws to the caller.
     */
    public void processScriptLine(String line)throws Exception{
        boolean postMode = false;
	    boolean fileFlag = false;
	    boolean dirFlag = false;
	    String encoding = "UTF8";
	    File reqFile = null;
        int fileCount = 0;
		// Only a # in the first column marks a comment. An empty line falls through and throws
		// below.
		if(line.indexOf("#") == 0)
		    return;
		
        String[] req = new String[2];
        // request=[ is looked up first, so a line containing both keys is treated as an inline
        // request.
        int b = line.indexOf("request=[");
        int e;
        if (b == -1){
    	    b = line.indexOf("file=[");
        	if (b == -1)
        	    throw new Exception("processScriptLine Exception: scriptline must contain 'request=[...]' or 'file=[...]' strings");
        	else 
        	    b+="file=[".length();
	        fileFlag = true;
	    }
        else b+="request=[".length();
	
	    // The value ends at the first ] after the opening bracket, so an inline request cannot
	    // itself contain ].
	    e = line.indexOf("]", b);
	    req[0] = line.substring(b,e);   
		if(fileFlag)
	       syslog.debug("AppConnectorTest:processScriptLine: fileName to processing: "+ line.substring(b,e));
        
        try{
            b = (line.indexOf("extInfo=[")) + "extInfo=[".length(); 
            e = line.indexOf("]", b);
	        req[1] = line.substring(b,e);
        }
        catch(Exception exe){
            syslog.warn("no extInfo String found.");
        }
        String fileToAttach = null;
        // The attachment name is copied as both the local and the original name of a FileAttache
        // further down.
        if(line.indexOf("fileToAttach=[") != -1) {
            b = line.indexOf("fileToAttach=[") + "fileToAttach=[".length();
		    e = line.indexOf("]", b);
		    if( b!=-1)
                fileToAttach = line.substring(b, e);
        }
        //pars "count=" ..
        int countTestLine = 1;// default value
        try{
            // The count must sit directly before the request or file key, with one separator
            // character. For "count=3 request=[<a/>]", b is 6 and e is 8-1=7, giving "3". Any
            // parse failure leaves the default of 1.
            b = (line.indexOf("count=")) + "count=".length();
            if(fileFlag)
        	    e = line.indexOf("file=")-1;
		    else 
		        e = line.indexOf("request=")-1;
            String s = line.substring(b, e);
            countTestLine = new Integer(s).intValue(); 
        }
        catch(Exception ex){
            syslog.warn("processScriptLine can't get count of request. be sure that 'count=..' are present in the input scriptfile strings "+ex);
        }
        //pars internal
	    int internalPort = new Integer(Cfg.getProperty("TestAppSysPort")).intValue();
	    String internalHost = Cfg.getProperty("TestAppSysHost");
        //client host and port
	    int port = new Integer(Cfg.getProperty("portForClient")).intValue();
	    String host = Cfg.getProperty("hostForClient");
		String[] reply = new String[2];
		// When file=[ names a directory, the outer loop runs once per directory entry; for any
		// other line it runs once.
		fileTotal = 1;
		if(fileFlag){
    	    reqFile = new File(req[0]);
            if (reqFile.isDirectory()) {
		        dirFlag = true;
		        fileTotal = reqFile.list().length;
		    }
		}
	    for(int fi = 0; fi < fileTotal; fi++) {
        	// Each selected request or file is sent countTestLine times, and each attempt is
        	// wrapped in its own try.
        	for(int i = 0; i<countTestLine; i++){
            	try{    
	                if (dirFlag) {
		                syslog.info("fileCount:"+fileCount);
		                // listFiles is re-read on every pass and indexed by fi. The count taken
		                // from list() must therefore still match the directory contents.
		                req[0] = reqFile.listFiles()[fi].getAbsolutePath();
	                }
            		// Keywords are recognised only at the very start of the line. postMode
            		// switches the .bak encoding to Cp1251 to match what post2 reads.
            		if(line.indexOf("postMode")==0){
        			    postMode = true;
                        encoding = "Cp1251";
        			}
            		// An internal line sends the request as given, unsigned, to
            		// TestAppSysHost/TestAppSysPort. Its reply is not verified.
            		if(line.indexOf("internal")==0){
                        syslog.debug(":internal case");
            			reply = processXmlRequest(req[0],internalHost,internalPort,hasRouter, fileFlag);
            		}
            		else{
                        //create req
                    	String tmpReq = req[0];
                    	//construct ext
                    	Hashtable ext = new Hashtable();
                        // Attachment metadata reaches the signature through the ext table under
                        // the key req.file.attaches.
                        if (fileToAttach != null) {
                            String tmpPath = Cfg.getProperty("TRNMOD");
        				    String uri = null;
                		    Vector fileLinks = new Vector();
                    		if (fileToAttach != null && fileToAttach.length() != 0){ 
                    			FileAttache fa = new FileAttache();
                    			fa.setLocalName(fileToAttach);
                    			fa.setOriginalName(fileToAttach);
                    			fileLinks.add(fa);
                    			ext.put("req.file.attaches", fileLinks);
                            }
                        }
                        Element reqDoc;
                        // A file request is parsed as UTF8 and reduced to its draft document
                        // element. An inline request is parsed from the string itself.
                        if(fileFlag){
                    		//convert to Draft Doc
                    		FileInputStream fis = readReqFromFile(req[0]);
                    		reqDoc = AppUtils.getRootElement(fis, "UTF8").getDraftDocumentElement();                            
                    		fis.close();
		                }
		                else
                    		reqDoc = AppUtils.getDocumentElement(tmpReq);
    
                    	String tmpFileName;
                        if(fileFlag){
                            // In directory mode the .bak goes under APPMODDIR, and the substring
                            // keeps its leading separator. For example, /in/a.xml with APPMODDIR
                            // /app gives /app//a.xml.bak. An inline request always uses .bak in
                            // the working directory.
                            if(dirFlag)
                    			tmpFileName = Cfg.getProperty("APPMODDIR","")+ 
        					    File.separator+req[0].substring( req[0].lastIndexOf(File.separator)) + ".bak";
                            else
                    		    tmpFileName = req[0] + ".bak";
                		}
                		else 
                    		tmpFileName = ".bak";
                    	OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(tmpFileName),encoding);
                    	Random r = new Random();
                    	// The opening tag is written before sign and the closing tag after it, so
                    	// the signed output sits inside a Document element carrying a random stan
                    	// value.
                    	fw.write("<Document stan='"+r.nextInt()+"'>\n");
                    	
                        syslog.info("<-sign");
                    	sign(Cfg.getProperty("keyStoreFileName"),Cfg.getProperty("keyStorePassword"),fw,reqDoc,ext);
                    	syslog.info("->sign");
                    	fw.write("</Document>\r\n");
                    	tmpReq = fw.toString();
                        // The writer must be flushed and closed before sending, because both send
                        // paths reread the .bak file from disk.
                        fw.flush();
                    	fw.close();
    	            	if(postMode){
    	            	    File ff = new File(tmpFileName);
        	            	reply[0] = post2(ff);
    	            	}
            			else 
                            reply = processXmlRequest(tmpFileName,host,port,hasRouter, true);
            		    
                        // The reply is checked against the same keystore that signed the request,
                        // used here as the trust store.
                        XMLVerifier verifier = new XMLVerifier();
        	            verifier.setTrustStorePath(Cfg.getProperty("keyStoreFileName"));
        	            verifier.setTrustStorePassword(Cfg.getProperty("keyStorePassword"));
    	            
    	            	syslog.info(":process verify begin");
					                
    			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = null; 
                        builder = factory.newDocumentBuilder();
                        Document document = null;
                        // Re-decodes the reply from platform-default bytes as UTF8. This leaves
                        // the text unchanged only when the platform default encoding is UTF-8.
                        reply[0] = new String(reply[0].getBytes(), "UTF8");
    	                InputSource src = new InputSource(new StringReader(reply[0]));
                        document = builder.parse(src);
                        verifier.verify(document.getDocumentElement());
    	            	syslog.info(":process verify end");
            		}
                    
              	}
              	catch(Exception exe){
                    // Catching here lets the remaining counts and directory entries run after one
                    // request fails.
                    exe.printStackTrace();
		            syslog.error("AppConectorTest::processScriptLineException: "+exe);
              	}
			
        	}
        }
    }
    
    /**
     * The caller owns the returned stream and must close it.
     */
    public static FileInputStream readReqFromFile(String fName)throws Exception{
        return new FileInputStream(fName);
    }
    /**
     * Sends the file as a URL-encoded form field named xml to the TRANSPORT URL and returns the
     * response body. Every failure, including a null file or URL, is rethrown as an IOException
     * naming the file.
     */
    public String post2(File f) throws IOException{
        
	    try{
	        String url = Cfg.getProperty("TRANSPORT");
            if ( f!=null && url!=null ) {
                FileInputStream fis = new FileInputStream(f);
                BufferedReader r = new BufferedReader(new InputStreamReader(fis, "Cp1251"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(baos,"Cp1251");
                BufferedWriter w = new BufferedWriter(osw);
                int i = 0;
                byte[] buf = new byte[2048];
                String s;
                // readLine drops line terminators, so the posted XML is the file's lines joined
                // with no breaks between them.
                while((s = r.readLine()) != null) {
                    w.write(s);
                }
                w.flush();w.close();r.close();
                // The text is both decoded and URL-encoded as Cp1251, which makes the form body
                // match what the server receives as the xml parameter.
                String xml = "xml="+URLEncoder.encode(new String(baos.toByteArray(), "Cp1251"), "Cp1251");
                syslog.debug("post req xml = "+xml);
                URL u = new URL(url);
                URLConnection conn = u.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter os = new OutputStreamWriter(new BufferedOutputStream(conn.getOutputStream()),"Cp1251");
                os.write(xml); 
                os.flush();
                if(!conn.getDoInput())
                    conn.setDoInput(true);
                // The whole response is read until end of stream and decoded with the platform
                // default charset.
                InputStream is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                while((i = is.read(buf)) != -1)
                    baos.write(buf, 0, i);
                baos.flush();
                baos.close();
                return new String(baos.toByteArray());   
            } 
            else  
                throw new IOException("post:Invalid argument(s):File="+f+", URL="+url);
		}
		catch (Exception e){
            e.printStackTrace();
		    throw new IOException("post2:Transferring <"+f.getName()+"> failed:"+e);
		}
	}
    
    /**
     * Writes its own HTTP/1.0 request line and headers into the connection's output, followed by
     * the file bytes and a CRLF CRLF trailer, then returns the full response as text.
     */
    public String post(File f) throws IOException {
        // Whether this tcp: default can be opened depends on the protocol handler packages that
        // main registers.
        String url = Cfg.getProperty("APPMODURL","tcp://appmod.example:8060");
        String uri = null;
        if ( f!=null && url!=null ) {
            syslog.debug("post: <- File="+f.getName()+", URL="+url);
            try {
                //set file to send stream
                InputStream is = new FileInputStream(f);
                //get fileSize
                long fileSize = f.length();
                syslog.debug("post:fileSize = "+fileSize);
                
                byte[] buf = new byte[2048];
                //set URL
	            URL u = new URL(url);
		        URLConnection conn = u.openConnection();
		        conn.setDoOutput(true);
                // http header ---
                //get random int
		        int rand = (int)(Math.random()*1000000000);
		        
		        String header = new String("POST / HTTP/1.0");
                String partOfData = new String(header+"\r\n"+"Content-Type:text/xml"+"\r\n");
                String tailerOfData = "\r\n\r\n";
                
                // Content-Length counts the file plus the 4-byte trailer. A 100-byte file is
                // announced as 104.
                long fileSizePlusPartOfData = fileSize+tailerOfData.length();
                partOfData += new String("Content-Length:"+fileSizePlusPartOfData+tailerOfData);
                syslog.debug("post:partOfData: = "+partOfData);
            	byte[] pod = partOfData.getBytes();
            	OutputStream os = conn.getOutputStream();
            	os.write(pod);//write header
            	os.flush();
                int i = 0;
                //send file in stream
                while((i = is.read(buf)) != -1)
                    os.write(buf, 0, i);
                //send tailer
                pod = tailerOfData.getBytes();
            	os.write(pod);
            	os.flush();
                if(!conn.getDoInput())
                    conn.setDoInput(true);
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                pod = new byte[2048];
                i = 0;
                while((i = is.read(pod)) != -1)
                    baos.write(pod, 0, i);
                return new String(baos.toByteArray());
            } 
            catch (Exception e) {
            	e.printStackTrace();
                throw new IOException("post:Transferring <"+f.getName()+"> failed:"+e);
            }
        }
        else  
            throw new IOException("post:Invalid argument(s):File="+f+", URL="+url);
        
    }
        
	/**
	 * Returns a two-slot array with only slot 0 filled, or null when the socket reply is empty.
	 * With hasRouter set, host and port are ignored. fileFlag selects whether req is a file path
	 * or the request text.
	 */
	public static String[] processXmlRequest(String req, String host, int port, boolean hasRouter, boolean fileFlag) throws Exception{
	  String[] reply= new String[2];

	  //handle the request locally through the Router
	  if (hasRouter == true){
	    // Router.handle reads the request from one stream and writes its reply to the other. The
	    // reply is decoded with the platform default charset.
	    if(fileFlag) {
	      syslog.info("processXmlRequest: file to processing: "+req);
          Router r = new Router();
          FileInputStream fis = readReqFromFile(req);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          r.handle(fis,baos);
          reply[0] = new String(baos.toByteArray());
          syslog.info("processXmlRequest: Reply[]: "+reply[0]);	
          return reply;
	    }
	    else{
	      syslog.info("processXmlRequest: request[]: "+req);
          ByteArrayInputStream bais = new ByteArrayInputStream(new String(req).getBytes());
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          Router r = new Router();
          r.handle(bais,baos);
          reply[0] = new String(baos.toByteArray());
          syslog.info("processXmlRequest: Reply[]: "+reply[0]);	
          return reply;
	    }
	  }
	  else{ //send the request over a socket
        Socket socket = null;
        PrintWriter out = null;
	    BufferedReader in = null;
    	String res = null;
        // Opened for both branches. In the file branch, internalPortEncoding applies to nothing.
        socket = new Socket(host, port);
    	String enc = Cfg.getProperty("internalPortEncoding","UTF8");
	    if(fileFlag) {
	      syslog.info("processXmlRequest: file to processing: "+req);
	      FileInputStream fis = readReqFromFile(req);
          OutputStream os = socket.getOutputStream();
	      byte[] buff = new byte[2048];
	      int n;
	      // File bytes are sent unchanged and followed by CRLF. The reply is then read until the
	      // server closes the connection.
	      while((n = fis.read(buff)) != -1){
	    	  os.write(buff, 0, n);
	      }
	      os.write('\r');
	      os.write('\n');
          os.flush();
          fis.close();
          syslog.debug("AppConnectorTest:processXmlRequest:data was sent. Waiting for response...");
          in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          String buf ="", line = "";
          // Reads until the server closes the stream. The line breaks are kept: the signed reply
          // verifies only as it was written.
          do { 
              buf += line;
        	  line = in.readLine();
        	  if (line != null) line += "\n";
          } 
          while(line != null);
          
          in.close();
          socket.close();
          res = buf;
	      // An empty reply returns null rather than an array, so callers indexing the result fail
	      // on it.
	      if(res == null || res.length() == 0) {
	        syslog.error("response = null");
	        return null;
	      }
	      else {
	        syslog.info("AppConnectorTest:: Reply[]: "+res);
		    reply[0] = res;
		    return reply;
	      }
	    }
	    else{
	      syslog.info("processXmlRequest: request[]: "+req);
          //request in  string
          Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), enc));
          out = new PrintWriter(writer);
          out.write("\n\n");
          out.write(req+"\n");
          out.write("\n");
          out.flush();
          syslog.debug("AppConnectorTest:processXmlRequest:data was sent. Waiting for response...");
          in = new BufferedReader(new InputStreamReader(socket.getInputStream(), enc));
          
          String buf ="", line = "";
          // Unlike the file branch, line breaks are dropped here, so a multi-line reply comes back
          // as one joined string.
          do { 
              buf += line;
        	  line = in.readLine();
          } 
          while(line != null);
          
          in.close();
          out.close();
          socket.close();
          res = buf;
	      if(res == null || res.length() == 0) {
	        syslog.error("response = null");
	        return null;
	      }
	      else {
	        syslog.info("AppConnectorTest:: Reply[]: "+res);
		    reply[0] = res;
		    return reply;
	       }
	    }
	  }
	}
	/**
	 * Expects the script path as the first argument. Setup order matters: protocol handlers,
	 * logging, router flag and security providers are all set before the script is loaded and run.
	 */
	public static void main(String []args){
        try{
            // An empty first argument prints usage and exits with status -1.
            if(args[0] == null || args[0].equalsIgnoreCase("")){
                prUsage();
                System.exit(-1);
            }
            // Set before any URL is built, so the SSL and com.taltavia.protocol URL handlers are found
            // when a connection is opened.
            System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol|com.taltavia.protocol");
            AppConnectorTest act = new AppConnectorTest();
            String logFile = Cfg.getProperty("TESTAPPDIR","")+
            File.separator+Cfg.getProperty("TESTAPPLOGSDIR")+
            File.separator+Cfg.getProperty("TESTCONNECTORLOGFILE","connector.log");
            initLog();
	        // Only the exact lowercase value "true" enables local routing.
	        String hasR = Cfg.getProperty("hasRouter","false");
		    hasRouter = ("true".equals(hasR));
			// Each provider is added only when none is registered under the given name, so
			// repeated runs in one JVM do not add duplicates by that name.
			if (Security.getProvider("sun.security.provider.Sun")==null)
				Security.addProvider(new Sun());
			if (Security.getProvider("com.sun.net.ssl.internal.ssl.Provider")==null)
				Security.addProvider(new Provider());
            // strs must be filled before runScript, which reads it directly.
            strs = readTestScript(args[0]);
            act.runScript();
            
        }
        catch(java.lang.Exception e){
            e.printStackTrace();
            Syslog.err(""+e);
        }
    }
    /**
     * Loads a JKS keystore and writes a detached signature of doc, with the ext data, to wr. The
     * keystore password and the key password are separate settings.
     */
    public void sign(String keyStoreFileName, String keyStorePassword, Writer wr, Element doc, Hashtable ext) throws Exception {
        KeyStore kst = KeyStore.getInstance("jks");
		try (FileInputStream ksIn = new FileInputStream(keyStoreFileName)) {
		    kst.load(ksIn, keyStorePassword.toCharArray());
		}
        String alias = Cfg.getProperty("keyAlias");
        String keyPwd = Cfg.getProperty("keyPwd");
        // Both checks run after the keystore loads, so a wrong keystore path or password fails
        // first.
        if ( alias==null || alias.length()==0 ) 
            throw new Exception("param: keyAlias not set in cfg file");
        if ( keyPwd==null || keyPwd.length() == 0 ) 
            throw new Exception("param: keyPwd not set in cfg file");

        // The alias must name a private-key entry, or the cast or a null key makes signing fail.
        PrivateKey key = (PrivateKey)kst.getKey(alias,keyPwd.toCharArray());
        Certificate cert = kst.getCertificate(alias);
        
        AppUtils.signDetached( wr, doc, key, cert , ext);
    }
    /**
     * Prints the script syntax that processScriptLine parses.
     */
    public static void prUsage(){
        System.out.println("[scriptFilename]");
        System.out.println("testScript file Format: ");
        System.out.println("(internal) count=# request=[] or file=[] (fileToAttach[a.xml]) (extInfo=[])");
    }
    private static void constructFileAppender(String fileName, Category root) throws Exception {
	    PatternLayout pL = new PatternLayout("'.'yyyy-MM-dd");
        pL.setConversionPattern("%d [%t] %-3p [%c{1}] %m%n");
        // Rolls the file daily, appending a suffix in the '.'yyyy-MM-dd pattern to the file name.
        // Each line is written with date, thread, level, short category and message.
        DailyRollingFileAppender fAppender = new DailyRollingFileAppender(pL, fileName, "'.'yyyy-MM-dd");
        root.addAppender(fAppender);
	}
    
    /**
     * Has three outcomes. With no properties stream, LOGFILE is required and a rolling file
     * appender is added to the root. With a stream but no log file, nothing is done and log4j's
     * default setup stays. With both, the properties are loaded and applied.
     */
    public static void initLog() throws Exception {
	    Properties props = null;
		
		if(logIS == null) {
		    if(logFile == null || logFile.length()==0) 
                throw new Exception("log4j.properties not found, LOGFILE param not set");
            constructFileAppender(logFile, Category.getRoot() );
            return;
		}
		else  
            if(logFile == null || logFile.length()==0)
		        return;
		
		props = new Properties();
		props.load(logIS);
        Enumeration keys = props.keys();
		while(keys.hasMoreElements()) { 
            String tmpKey = (String)keys.nextElement();
		    // Any key containing .File after its first character is redirected to logFile. For
		    // example, log4j.appender.R.File becomes logFile, while a key beginning with .File is
		    // left as it is.
		    if(tmpKey.indexOf(".File") > 0 ){
                props.setProperty(tmpKey, logFile);
            }
		}
		
        // The stream in logIS is consumed by this load, so initLog can apply it only once.
        PropertyConfigurator.configure(props);
	}
}

/*
 * Starts the application module's network services from configuration. A static block runs before
 * any logging and chooses where log4j gets its settings. main then collects the key password,
 * registers protocol handlers and security providers, and sets the SSL store properties. It calls
 * initLog and starts a thread for each configured listener, the archiver and the application
 * manager. A Srv thread's run calls init, pre-starts workers into the static idle pool, and hands
 * each accepted socket to a pooled Worker. Workers put themselves back into that same pool through
 * getPool and getMaxWorkers.
 */
package com.taltavia.appmod;

import com.taltavia.arch.ArchiverFactory;
import com.taltavia.tools.Cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class Srv implements
    NetSrv, 
    Runnable,
    AppConstants
  	{
    private  static  String logFile;
    private  static  InputStream logIS;
    private static Category syslog;
    static
        {
        // Builds the log path from APPMODDIR (default empty), LOGSDIR and LOGFILE, e.g. /opt/app,
        // logs and app.log give /opt/app/logs/app.log.
        logFile = Cfg.getProperty("APPMODDIR", "") + File.separator +
        	Cfg.getProperty("LOGSDIR") + File.separator +
        	 Cfg.getProperty("LOGFILE");

        // The end of this block sets log4j.defaultInitOverride to true only when both a properties
        // stream and a log file exist, because initLog then configures log4j itself; otherwise
        // log4j's default initialization runs.
        try
	        {
	        // The concatenation above never yields null, so an unset or empty LOGFILE must be
	        // checked separately to mark that there is no file.
	        if (Cfg.getProperty("LOGFILE") == null ||
	        		Cfg.getProperty("LOGFILE").length() == 0)
	        	logFile = null;
	        //check whether log4j.configuration system property set up
	        String log4jCfg = System.getProperty("log4j.configuration");
	        //if log4j.configuration system property set up and not equal to null
	        if (log4jCfg != null)
	        	{
	        	try
		        	{
	        		// log4j.configuration is read as a URL and only its file part is opened, so
	        		// file:/etc/log4j.properties opens /etc/log4j.properties.
	        		URL url = new URL (log4jCfg);
	        		log4jCfg = url.getFile();
		        	logIS = new FileInputStream(log4jCfg);
		        	}
	        	//can't get log4j.properties file
	        	catch (Exception e)
	        		{
	        		System.err.println("warn:SRV:log4j:init:" + "can't get " + log4jCfg);
	        		// On a malformed URL or an unreadable file, the property is removed so log4j's
	        		// own initialization does not try the same location.
	        		Properties tmpProps = System.getProperties();
	        		//remove log4j.configuration system property
	        		tmpProps.remove("log4j.configuration");
	        		System.setProperties(tmpProps);
	        		}
	        	}
	        // Falls back to log4j.properties on the system class path when no usable file was
	        // given.
	        if (logIS == null)
	        	{
	       		ClassLoader cl = ClassLoader.getSystemClassLoader();
	       		logIS = cl.getResourceAsStream("log4j.properties");
	        	}
	        //set the log4j.defaultInitOverride property
	    	if (logIS != null && logFile != null)
	    		System.setProperty("log4j.defaultInitOverride", "true");
	    	else
	    		System.setProperty("log4j.defaultInitOverride", "false");
	        }
    	catch (Exception e)
    		{
    		e.printStackTrace();
	    	System.err.println("SRV:log4j:init: " + e);
    		}
    	
    	// Obtained only after the log4j system properties are set, since the first Category lookup
    	// starts log4j's default initialization, which reads defaultInitOverride.
    	syslog = Category.getInstance(Srv.class.getName());
        } 
    /**
     * These four fields are static and shared by every Srv instance; timeout is in seconds and
     * port is set by init.
     */
    static int timeout = 0;
    static int workers = 5;
    /**
     * Holds idle Workers; run and Worker.run both lock on this Vector before reading or changing
     * it.
     */
    static Vector pool = new Vector();
    static int port;
    
    public int getTimeout()
    	{
    	return timeout;
    	}
    
    public Vector getPool()
    	{
    	return pool;
    	}
   
    /**
     * A finishing Worker rejoins the pool only while the pool holds fewer than this many idle
     * workers.
     */
    public int getMaxWorkers()
    	{
    	return workers;
    	}

    public void init()
	    {
	    try {
	        String value = Cfg.getProperty("NET_TIMEOUT");
	
	        if ( value != null )
	            timeout = Integer.parseInt(value);
	        
	        value = Cfg.getProperty("MIN_THREAD");
	        if ( value != null )
	            workers = Integer.parseInt(value);
	        
	        // Values of 20 or less, including the default 0, become PROT_TIMEOUT, so
	        // NET_TIMEOUT=15 is replaced and 30 is kept.
	        if( timeout <= 20) timeout = PROT_TIMEOUT;
	        // MIN_THREAD=2 becomes 5; there are never fewer than five pre-started workers.
	        if( workers < 5) workers = 5;
	
	        // A PORT system property takes precedence over the configured PORT, which defaults to
	        // 8587.
	        port = Integer.parseInt(System.getProperty(
			    "PORT", Cfg.getProperty("PORT", "8587")));
	        
	        /*
	         * check if we make CRL retrieval
	         */
	        if (!(Cfg.getProperty("caCRLSleep", "0")).equals("0"))
	            {
				// Runs when caCRLSleep is anything other than "0"; if the SKS factory fails on
				// this call, the process exits with -3 before any retriever starts.
				try {
				    CertificateFactory cf = CertificateFactory.getInstance("SKS");
				    cf.generateCRL (null);
				}
				catch (Exception e)
					{
		            syslog.error("Srv:main:Start CRL:" + e);
					System.exit(-3);
				    }
				
				CRLRetriever r = new CRLRetriever();
				// A daemon thread, so the retriever alone does not keep the JVM running.
				r.setDaemon(true);
				r.start();
	            }
	        } 
	    catch(NumberFormatException e)
	    	{
            // Any of the three parseInt calls can land here, so a non-numeric NET_TIMEOUT or
            // MIN_THREAD also prints this message and exits with -1.
            System.err.println("Invalid port number.");
            System.exit(-1);
	    	}
        catch(Exception e)
        	{
            System.err.println("Init failed:" + e.toString());
            System.exit(-1);
        	}
	    }

    public void run() {
	    
    // Must run first because it sets workers and port, which the loop and the socket use.
    init();
	    
    int i = 0;
    try{
        // Each worker thread waits until setSocket gives it a connection.
        for(i = 0; i < workers; i++){
            Worker w = new Worker(this);
            new Thread(w, "worker #"+i).start();
            pool.addElement(w);
        }
   	       ServerSocket ss = null;
			try {
				// A port already in use exits with -2.
				ss = new ServerSocket(port);
			} catch (BindException e) {
	         	syslog.error("Srv:::Server already running? " + e.toString());
	            System.exit(-2);
			}
        // Loops until an exception, which the outer catch turns into exit -3.
        while(true){
		    	Socket s = ss.accept();
		    	Worker w = null;
		    	synchronized(pool){
		    	    // When every worker is busy, an extra one gets the socket before its thread
		    	    // starts, so it serves the client at once. Afterwards it joins the pool only
		    	    // if there is room.
		    	    if( pool.isEmpty()){
		    	        w = new Worker(this);
		    	        w.setSocket(s);
		    	        new Thread(w, "additional worker").start();
		    	    }
		    	    else{
		    	        // Takes the oldest idle worker; setSocket wakes its waiting thread.
		    	        w = (Worker)pool.elementAt(0);
		    	        pool.removeElementAt(0);
		    	        w.setSocket(s);
		    	    }
		    	}
		    } 	    
    }catch (Exception e){
    	syslog.error("Abnormal termination. Please contact Example Vendor Ltd.", e);
    	System.exit(-3);
    }

    }
    		        
    public static void main( String[] args ) throws Exception {
    
        // Any value of the VERSION property prints a message and exits with 0.
        if( System.getProperty("VERSION") != null){
            System.out.println( ":::Version check not supported yet.");
            System.exit(0);
        }
        // When sksPassword is not configured, it is read from standard input. A null result exits
        // with -4; otherwise it is stored in Cfg for later readers.
        if (Cfg.getProperty("sksPassword") == null)
			{
        	//read password from standard input
        	String password = AppUtils.getPassword(System.in,
        		System.out, "Enter secret key password: ");
			if(password == null)
				{
	        	syslog.error("Srv:::Can't get secret key password.");
				System.exit(-4);
				}
			Cfg.setProperty("sksPassword", password);
			}
		// If com.taltavia.protocol is not already listed, the whole value is replaced by these two
		// packages.
		String pkgs = System.getProperty( "java.protocol.handler.pkgs", "");
		if( pkgs.indexOf("com.taltavia.protocol") < 0)
			System.setProperty(
				"java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol|com.taltavia.protocol");
		//add jsse provider if its absent
		Provider pr = Security.getProvider("com.sun.net.ssl.internal.ssl.Provider");
		// The JSSE provider is added only when absent, while Ftc is added on every start.
		if (pr == null)
			Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
		Security.addProvider(new com.taltavia.gss.Ftc());
		
		// System.setProperty rejects null values, so all four SSL store keys must be present in
		// the configuration.
		System.setProperty("javax.net.ssl.keyStore", Cfg.getProperty("sslKeyStore"));
		System.setProperty("javax.net.ssl.keyStorePassword", Cfg.getProperty("sslKeyStorePassword"));
		System.setProperty("javax.net.ssl.trustStore", Cfg.getProperty("sslTrustStore"));
		System.setProperty("javax.net.ssl.trustStorePassword", Cfg.getProperty("sslTrustStorePassword"));

        
        //can't startup server if it can't (or wont) log !
        initLog();
        
        String value = null;
    	// The plain listener starts when PORT is set as a system property or in the configuration;
    	// its own init later parses the value.
    	value = System.getProperty("PORT", Cfg.getProperty("PORT"));
    	if (value != null)
    		//start plain srv
    		new Thread(new Srv(), "Plain srv").start();

    	value = Cfg.getProperty("SSLPORT");
    	if (value != null)
    		//start ssl srv
    		new Thread(new SSLSrv(), "SSL srv").start();
    	
        value = Cfg.getProperty("INTERNAL_PORT");
    	if (value != null)
    		//start internal
            new Thread(new InternalSrv(), "Internal srv").start();

        //has value of ModuleSrv class name
    	value = Cfg.getProperty("MODULE_SRV_CLASS");
    	// The class is built through its no-argument constructor and cast to Runnable; any failure
    	// is logged and startup continues.
    	if (value != null)
			try 
				{
				//start module srv
                new Thread(
                    (Runnable)Class.forName(value).newInstance()
                    , "Module srv").start();
	            }
            catch(Exception e) 
            	{
                syslog.error("main:" + e, e);
                e.printStackTrace();
            	}
        
		try {
			value = Cfg.getProperty("archiverFactory");
			if (value != null)
				{
	            // Archiver lookup failures are logged and startup continues.
	            ArchiverFactory af = ArchiverFactory.getInstance(Cfg.getProperty("archiverFactory"));
	            new Thread(af, "Archiver").start();
				}
        } catch (ClassNotFoundException cnfe) {
            syslog.error("ClassNotFound " + cnfe);
        } catch (InstantiationException ie) {
            syslog.error("InstantiationException " + ie);
        } catch (IllegalAccessException iae) {
            syslog.error("IllegalAccessException " + iae);                   
        }
        try {
            // Unlike the other components, a failure to create the application manager stops the
            // process with -1.
            String className = Cfg.getProperty("appMgr", "com.taltavia.appmod.ApplicationMgr");
            //start application manager
            Class.forName(className).newInstance();
        } catch(Exception ex) {
            syslog.error("::Application Module:start:" + ex);
            System.exit(-1);
        }    

		// The pause gives listener threads time to run init, which sets the static port printed
		// below.
		Thread.sleep(10000);
	    syslog.info(":::Application Module (" + classVersion()+ ") is started."
	    	+ " Listen on port "
	    	+ port);
	
    }

/**
 * Добавляет в указанный логгер аппендер.
 * @param fileName String
 * @param root Category
 * @exception Exception
 */
    private static void constructFileAppender(String fileName, Category root) throws Exception {
        // The next line replaces this conversion pattern. The appender's date pattern rolls the
        // file daily, adding a dot and the year-month-day to old files.
        PatternLayout pL = new PatternLayout("'.'yyyy-MM-dd");
        pL.setConversionPattern("%d [%t] %-3p [%c{1}] %m%n");
        DailyRollingFileAppender fAppender =
            new DailyRollingFileAppender(pL, fileName, "'.'yyyy-MM-dd");
        // Attached to the root category, so every logger writes to this file.
        root.addAppender(fAppender);
    }

/**
 * Initialize log subsystem
 * @exception Exception
 */
	public static void initLog()
		throws Exception
	{
		//try to init log4j from log4j.properties
		if (logIS == null)
			{
			//LOGFILE param 
			if (logFile != null && logFile.length() != 0)
				constructFileAppender(logFile, Category.getRoot());
			else
				throw new Exception("log4j.properties not found, LOGFILE param not set");
			}
		else
			if (logFile != null && logFile.length() != 0)
				{
				// Runs only when both a properties stream and LOGFILE exist. With a stream but no
				// LOGFILE, nothing is done here and log4j's default initialization applies.
				Properties props = new Properties();
				props.load(logIS);
				//change value of xxx.File key to the LOGFILE value
				Enumeration keys = props.keys();
				while (keys.hasMoreElements())
					{
					String tmpKey = (String)keys.nextElement();
					// Any key containing ".File" past its first character is pointed at LOGFILE,
					// e.g. log4j.appender.R.File=x becomes the computed log path.
					if (tmpKey.indexOf(".File") > 0)
						props.setProperty(tmpKey, logFile);
					}
				// Applied after the rewrite so file appenders open LOGFILE instead of the paths in
				// the stream.
				PropertyConfigurator.configure(props);
				}
	}

	/** @return Version info string */
	public static String classVersion() {
		return
			"$Revision: 2.2 $ " +
			"$Date: 2003/04/22 06:13:18 $";
	}
  	}

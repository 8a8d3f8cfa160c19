/*
 * Shares one static JDBC connection among all SKSDAO instances and reference-counts it. Each
 * constructor opens the connection if none exists, or reopens it if it is closed, and then
 * increments conn_count. close() or finalization decrements the count, and close() shuts the
 * connection when the count reaches zero. The no-argument constructor reads credentials from Cfg
 * once and later reuses what is stored statically. Every statement runs inside synchronized(lock),
 * so queries from different instances never interleave on the connection.
 */
package com.taltavia.gss;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.JDK11_unloading_fix;
import com.taltavia.tools.Syslog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class SKSDAO
{
// counting available connections
    private static int	conn_count = 0;
// blocks conn_count & conn from access, and serializes all use of conn
    private static int[]		lock = new int[1];
// defines initialization flag (invalid/valid)
    private boolean		closed = true;
// database URL
    private static String	dbURL = null;
// user name for database connection
    private static String	dbUser = null;
// password for database connection
    private static String	dbPasswd = null;
// current database connection
    protected static Connection	conn = null;

    /**
     * Releases this instance's count if close() was never called; at zero the shared reference is
     * dropped without closing it, so the next constructor opens a new connection.
     */
    protected void finalize() throws Throwable
    {
	if ( !closed && conn_count != 0 )
	{
	    synchronized ( lock )
	    {
		conn_count--;

		if ( conn_count == 0 )
		    conn = null;
	    }
	}

	super.finalize();
    }

    public void  close()
    {
	synchronized ( lock )
	{
	    // Decrements only while this instance still holds a count, so a repeated close() changes
	    // nothing but the flag.
	    if ( !closed )
	    {
		conn_count--;

		if (conn_count != 0)
		{
		    // nothing to do.
		}
		else
		{
		    try
		    {
			// Last holder closes the connection; a failure is only logged, and the reference is
			// nulled anyway so the next constructor reconnects.
			conn.close();
		    }
		    catch ( SQLException e )
		    {
			Syslog.err( "SKSDAO::Can't close connection to DB:"+ e);
		    }
		    conn = null;
		}
	    }

	    closed = true;
	}
    }

    public SKSDAO(	String	dbURL,
			String	dbUser,
			String	dbPasswd
		 )
	throws SQLException
    {
	synchronized ( lock )
	{
	    // First instance registers the driver, allows 20 seconds for login, connects and stores
	    // the credentials statically; later calls reuse the open connection even with different
	    // arguments.
	    if ( conn == null )
	    {
		DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
		DriverManager.setLoginTimeout(20);
		conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
		SKSDAO.dbURL = dbURL;
		SKSDAO.dbUser = dbUser;
		SKSDAO.dbPasswd = dbPasswd;
// keeps java.sql.Connection from being unloaded under JDK 1.1
		if ( connectionClass == null )
		    connectionClass = classForName("java.sql.Connection");
		new JDK11_unloading_fix(connectionClass);
	    }
	    else
	    {
		if ( conn.isClosed() )
		    conn = DriverManager
				.getConnection(dbURL, dbUser, dbPasswd);
	    }

	    conn_count++;
	}

	closed = false;
    }

    public SKSDAO()
	throws SQLException
    {
	// dbURL is the static field here; it is non-null once any constructor has stored credentials,
	// so Cfg is read only on first use.
	if ( dbURL != null )
	{
	    synchronized ( lock )
	    {
		if ( conn == null )
		{
		    DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
		    DriverManager.setLoginTimeout(20);
		    conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
		}
		else
		{
		    if ( conn.isClosed() )
			conn = DriverManager
				.getConnection(dbURL, dbUser, dbPasswd);
		}

		conn_count++;
	    }

	    closed = false;

	    return;
	}

	// Values are stored before they are checked; if any is missing the process exits with status
	// -1 instead of throwing.
	dbURL = Cfg.getProperty("dbURL");
	dbUser = Cfg.getProperty("dbUser");
	dbPasswd = Cfg.getProperty("dbPassword");

	if (	dbURL == null
	     || dbUser == null
	     || dbPasswd == null
	   )
	{
	    Syslog.err("::SKSDAO:Invalid value(s): dbURL | dbUser | dbPassword");

	    // Critical error. Terminate immediately.
	    System.exit(-1);
	}

	synchronized ( lock )
	{
	    if ( conn == null )
	    {
		DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
		DriverManager.setLoginTimeout(20);
		conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
// keeps java.sql.Connection from being unloaded under JDK 1.1
		if ( connectionClass == null )
		    connectionClass = classForName("java.sql.Connection");
		new JDK11_unloading_fix(connectionClass);
	    }
	    else
	    {
		if ( conn.isClosed() )
		    conn = DriverManager
				.getConnection(dbURL, dbUser, dbPasswd);
	    }

	    conn_count++;
	}

	closed = false;
    }

    public static String classVersion()
    {
      return "%R%,%L%,%S%, %G%";
    }

    /**
     * Returns true when at least one tblCRL row matches subject, issuer and version; serialNumber
     * appears only in the debug log, not in the query.
     */
    public boolean	isCRLEntry(
			    String	subjectName,
			    String	issuerName,
			    String	serialNumber,
			    String	version
			  )
	throws SQLException
    {
	boolean			reply = false;

	Syslog.dbg(11,	"SKSDAO::isCRLEntry <- subj="+subjectName+
			", issuer="+issuerName+
			", #="+serialNumber+
			", vers="+version+":"
		  );
	String sql = "SELECT version "
		    +"FROM tblCRL "
		    +"WHERE (subjectName = ? AND issuerName = ? AND version = ? )";

	synchronized ( lock )
	{
	    PreparedStatement	pstmt = conn.prepareStatement(sql);

	    pstmt.setString(1, subjectName);
	    pstmt.setString(2, issuerName);
	    pstmt.setString(3, version);

	    ResultSet		rs = pstmt.executeQuery();

	    if ( rs.next() )
		reply = true;

	    pstmt.close();
	    pstmt = null;
	    rs = null;
	}

	Syslog.dbg(11,	"SKSDAO::isCRLEntry -> "+reply );

	return reply;
    }

    /**
     * Replaces tblCRL with the entries, each '<length> <owner> <version>'; the length prefix lets
     * the owner contain spaces. Example: "5 CN=ab 3" gives spaceIndex 1, len 5, owner
     * substring(2,7) "CN=ab", version "3". Issuer comes from caDN.1 and serialNumber is always
     * '0'.
     */
    public void	putCRLEntries(	String[]	entries)
	throws SQLException
    {
	Syslog.dbg(11,	"SKSDAO::putCRLEntries <- size="+entries.length+":" );

	PreparedStatement	pstmt = null;
	int			len;
	String			issuer = Cfg.getProperty("caDN.1").trim();

	synchronized ( lock )
	{
	    // With autocommit off the delete and all inserts form one unit, so a SQLException rolls
	    // back to the previous table contents.
	    conn.setAutoCommit(false);

	    try
	    {
		String	sql;
		int spaceIndex;

		sql = "delete "
		     +"FROM tblCRL";

		pstmt = conn.prepareStatement(sql);

		pstmt.executeUpdate();

		sql = "INSERT "
		       +"INTO tblCRL (subjectName, issuerName, serialNumber, version) "
		       +"VALUES (?,?,'0',?)";

		pstmt = conn.prepareStatement(sql);

		for ( int i=0; i< entries.length; i++ )
		{
		    spaceIndex = entries[i].indexOf(" ");

		    try {
			// No space (spaceIndex -1), a non-numeric prefix or an entry shorter than its length
			// throws here; that entry is logged and skipped, and the rest still commit.
			len = Integer.parseInt(entries[i].substring(0, spaceIndex));
			String owner = entries[i].substring(spaceIndex+1,spaceIndex+1+len);
			String version = entries[i].substring(spaceIndex+1+len+1).trim();

			pstmt.setString(1, owner);
			pstmt.setString(2, issuer);
			pstmt.setString(3, version);

			pstmt.executeUpdate();
		    }
		    catch (NumberFormatException | IndexOutOfBoundsException nfe) {
			Syslog.err("SKSDAO::putCRLEntries: SECURITY ALERT !!! Bad data format:"+entries[i]);
		    }
		}

		conn.commit();
	    }
	    catch ( SQLException e )
	    {
		conn.rollback();

		throw e;
	    }
	    finally
	    {
		conn.setAutoCommit(true);

		if ( pstmt != null )
		    pstmt.close();
		pstmt = null;
	    }
	}
    }

    /**
     * Copies every row into four-string arrays (subject, issuer, serial, version) under the lock,
     * so the returned Enumeration is read without the connection; an empty table gives an empty
     * enumeration.
     */
    public Enumeration		findAll( )
	throws SQLException
    {
	Syslog.dbg(11,	"SKSDAO::findAll:" );

	Vector		tbl = new Vector();

	String sql = "select subjectName, issuerName, serialNumber, version "
		    +"FROM tblCRL";

	synchronized ( lock )
	{
	    PreparedStatement	pstmt = conn.prepareStatement(sql);
	    ResultSet		rs = pstmt.executeQuery();

	    while ( rs.next() )
	    {
		String[]	row = {
			    rs.getString(1),
			    rs.getString(2),
			    rs.getString(3),
			    rs.getString(4)
			  };

		tbl.add(row);
	    }

	    pstmt.close();
	    pstmt = null;
	}

	return tbl.elements();
    }

    static Class	connectionClass;

    static Class	classForName(	String className )
	{
	    try
	    {
		return Class.forName( className );
	    }
	    catch ( ClassNotFoundException e )
	    {
		throw new NoClassDefFoundError( e.getMessage( ) );
	    }
	}

}

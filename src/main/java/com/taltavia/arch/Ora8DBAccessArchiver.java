/*
 * Moves documents from tblDocument into tblArchDocument through connections taken from the
 * inherited pooled data source ds. getExpiredDocuments collects the ids of rows whose insDate is
 * before a given date. moveExpiredDocument archives one id at a time, while moveToArch archives
 * every expired id in a single transaction, reading its id list through getExpiredDocuments on a
 * separate connection. checkDocuments only reports whether any such row exists. SQL failures are
 * rethrown as ProcessArchiveException. In checkDocuments and in the outer catch of moveToArch, an
 * error that isFatal judges fatal also closes the pool and sets fatalFlag.
 */
package com.taltavia.arch;

import com.taltavia.appmod.Ora8PooledDBAccessMgr;
import com.taltavia.appmod.OraPooledDBAccessMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Containes methods for interoperation with 
 * database in archivation process. Manipulates with
 * connection pool and performs SQL-queries, DB-calls.
 *
 * @see ArchiveMover
 * @see BatchArchiveMover
 * @see com.taltavia.appmod.OraPooledDBAccessMgr
 */
public
class Ora8DBAccessArchiver
    extends Ora8PooledDBAccessMgr
    implements ArchiveMover, BatchArchiveMover
{
        private static final String rowNum = "100";

        private static Category syslog = Category.getInstance( Ora8DBAccessArchiver.class.getName() );

    /**
     *  Constructor of class.
     *
     *  @exception  ArchiveConnectException, SQLException
     **/
    public
    Ora8DBAccessArchiver() throws ArchiveConnectException, SQLException
    {
    }



    /**
     *  Get collection with idientifiers of documents which are ready for archivation.
     *
     *  Entrance parameter is:
     *  @param  date - ending date of archivation period
     **/
    public
    Collection getExpiredDocuments(Date date) throws ProcessArchiveException {
        // Filled with each docID as a decimal string, for example an int column value of 42
        // becomes "42"; it stays empty when no row is older than date.
        Vector col = new Vector();
        Connection conn = null;
		PreparedStatement pstmt = null;
        // A null date is not checked and fails with a NullPointerException from getTime below,
        // which is not wrapped in ProcessArchiveException.
        syslog.debug("getExpiredDocuments <- " + date);
                try {
						conn = OraPooledDBAccessMgr.ds.getConnection(); 
		try {

	                String sql = "SELECT docID FROM tblDocument WHERE insDate < ?";
			pstmt = conn.prepareStatement(sql);
			// The comparison is strict, so rows inserted exactly at the converted date are not
			// returned.
			pstmt.setDate(1, new java.sql.Date(date.getTime()));
                        ResultSet rs = pstmt.executeQuery();
				while (rs.next())
				{
       				      col.add( new String (""+rs.getInt(1) ) );
       		    		}
		}                        
		catch (SQLException e)
        	{
        	        // The inner and outer catches log and wrap an error in the same way; the outer
        	        // one covers a failure to obtain a connection from the pool.
        	        syslog.error("getExpiredDocuments Exception is :" + e);
      
       		        e.printStackTrace();
                	throw new ProcessArchiveException("Ora8DBAccessArchiver::getExpiredDocuments Exception is :"
                	                + e );

       		}
	}
	catch( SQLException e )
        {
                syslog.error("getExpiredDocuments Exception is :" + e);
        
                e.printStackTrace();
                throw new ProcessArchiveException("Ora8DBAccessArchiver::getExpiredDocuments Exception is :"
                                + e );

        }
        finally {
			if( conn != null ) {
			try {
				// The statement is closed only when a connection was obtained, since a statement
				// cannot exist without one.
				if( pstmt != null ) {
					pstmt.close();
					pstmt = null;
				} 
				conn.close();
			} catch( SQLException e ) {
			}
                }	
			}

        syslog.debug("getExpiredDocuments:: documents by specified date -  " + col.size());
	return col;
    }


    /**
     *  Move expired document with speciffied id into archive.
     *
     */
    public
    void moveExpiredDocument(String id) throws ProcessArchiveException
    {
	Connection conn = null;
	PreparedStatement pstmt = null;
	syslog.debug("moveExpiredDocument id =  " + id);
	try {
	        conn = OraPooledDBAccessMgr.ds.getConnection();
      	        try {
			// Copies the whole row, so tblArchDocument must have the same columns in the same
			// order as tblDocument.
			String sql = "INSERT InTo tblArchDocument SELECT * FROM tblDocument" +
				    " WHERE tblDocument.docID = ?";

			String sql2 = "DELETE FROM tblDocument WHERE docID = ?";

			// Auto-commit is turned off so that each statement takes effect only at an explicit
			// commit.
			conn.setAutoCommit(false);		    

	          pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, id);
              pstmt.execute();
		synchronized(conn){
                    // The copy is committed on its own before the delete runs, so the rollback in
                    // the catch below can only undo the delete.
                    conn.commit();
		}
  
	        pstmt = conn.prepareStatement(sql2); 
                pstmt.setString(1, id);
              pstmt.execute();

		// The delete becomes permanent only here.
		conn.commit();		    
		}		    
		catch( SQLException e )
		{
		    try {
		                if( conn != null ) conn.rollback();
				} 
		    catch( SQLException ex ) {}
		    e.printStackTrace();
            throw new ProcessArchiveException( "Ora8DBAccessArchiver:: moveExpiredDocument: " +
                "Exception is :" + e );
        }
    }       
    catch( SQLException e )
    {
	        try {
        	        if( conn != null ) conn.rollback();
                    }
	        catch( SQLException ex ) {}
        	e.printStackTrace();
                throw new ProcessArchiveException("Ora8DBAccessArchiver::moveExpiredDocument Exception is :"
                                + e );
	}	
	finally {
			if( conn != null ) {
			try {
				if( pstmt != null ) {
					pstmt.close();
					pstmt = null;
				} 
				// Auto-commit is restored before the connection is closed.
				conn.setAutoCommit(true);
				conn.close();
			} catch( SQLException e ) {
			}
     		}
            }
    }	



    /**
     *  Check if there are any documents inserted before the given date.
     *  @return true if such documents exist, false if not.
     *  @param  date - ending date of archivation period
     **/
    public
    boolean checkDocuments( Date date )
        throws ProcessArchiveException
    {
        Connection conn = null;
		PreparedStatement pstmt1 = null;
        boolean flag = false;
        try {
		conn = OraPooledDBAccessMgr.ds.getConnection();
		// The status column is selected but never read; only the existence of a first row decides
		// the result.
		String sql = "select status from tblDocument where insDate<?";
		conn.setAutoCommit(false);
			pstmt1=conn.prepareStatement(sql);
			pstmt1.setDate(1, new java.sql.Date(date.getTime()));
                       ResultSet rs = pstmt1.executeQuery();
			// Any matching row gives true; an empty result gives false.
			if (rs.next()) {
				flag=true;
			}
			else
				flag=false;
	}	
	catch (SQLException e){
	        try {
        	        // A fatal error closes the whole pool and sets fatalFlag, then the error is
        	        // still wrapped and thrown below.
        	        if( isFatal(e) ) { OraPooledDBAccessMgr.ds.close(); fatalFlag = true; }
                	} catch( SQLException sqle ) {
		}
                throw new ProcessArchiveException("Ora8DBAccessArchiver::checkDocuments::" + e);
	}

	finally {
			try {
				if( pstmt1 != null ) {
					pstmt1.close();
					pstmt1 = null;
					}
				if( conn != null ) conn.close();
			} catch( SQLException sqle ) {
			}
			}

        return flag;
    }

    /**
     *  Move all documents inserted before date into archive in one
     *  transaction.
     *
     *  Parameters:
     *  @param  date - ending date of archivation period
     **/
    public
    void moveToArch(Date date) throws ProcessArchiveException {
        Connection conn = null;
	    PreparedStatement pstmt1 = null, pstmt2= null;
		syslog.debug("moveToArch <- " + date);
			try {
				conn = OraPooledDBAccessMgr.ds.getConnection();
			    try {
			        String sql = "INSERT INTO tblArchDocument SELECT * FROM tblDocument" +
                                    " WHERE tblDocument.docID=?";

		    	// The delete takes the same ids as the inserts, so only copied documents are deleted.
		    	String sql2 = "delete tblDocument WHERE tblDocument.docID=?";

		        // Runs on its own connection before this transaction starts. Its
		        // ProcessArchiveException is not an SQLException, so it passes through both
		        // catches with no rollback.
		        Collection idCol = getExpiredDocuments(date);
				Iterator it = idCol.iterator();
		        String id = null;

			        // Auto-commit is off so that all inserts and deletes form one transaction.
			        conn.setAutoCommit(false);

				// For the ids "7" and "9", both rows are copied first, then both are deleted, and
				// a single commit makes all four statements permanent.
				pstmt1= conn.prepareStatement(sql);
	                        // An empty id list means no inserts and no deletes run.
	                        while( it.hasNext() ) {
		                id = (String) it.next();
			                pstmt1.setString(1, id);
			                pstmt1.execute();		    
					}
		        	// Deletion begins only after every insert has succeeded, because a failed
		        	// insert jumps to the rollback before this point.
		        	pstmt2= conn.prepareStatement(sql2);	
				for( it = idCol.iterator(); it.hasNext(); ) {
			            pstmt2.setString(1, (String) it.next());
					        pstmt2.execute();
				}

			    // Commit first: under JDBC, commit throws once auto-commit is back on.
			    conn.commit();
			    // Skipped when the commit fails; the catch then rolls back.
			    conn.setAutoCommit(true);
			} catch (SQLException e){
				try {
				        // Undoes every insert and delete in this batch that has not been
				        // committed.
				        if( conn != null ) conn.rollback();
			    	} catch( SQLException ex ) {}
				syslog.error("moveToArch::Exception " + e, e);
				e.printStackTrace();
					    	throw new ProcessArchiveException("Ora8DBAccessArchiver::moveToArch::" + e);
				    }
    		} catch (SQLException e) {
	        	try {
                		// The outer catch receives errors from getting the connection, and a fatal
                		// one also closes the pool.
                		if( isFatal(e) ) { OraPooledDBAccessMgr.ds.close(); fatalFlag = true; }
                	    } catch( SQLException sqle )
                		{}
    	    		throw new ProcessArchiveException("Ora8DBAccessArchiver::moveToArch::" + e);

	    	    }
			finally {
				// Both statements are closed independently before the connection, and any error
				// while closing is ignored.
				try {
				    if( pstmt1 != null ) {
					    pstmt1.close();
		             	 	    pstmt1 = null;
					}
					if( pstmt2 != null ) {
					    pstmt2.close();
		             	 	    pstmt2 = null;
					}
				        if( conn != null ) conn.close();
				} catch( SQLException sqle ) {
				}
			}
				}

    /**
     * FOR INTERNAL USE ONLY.
     **/
    static Class class$(String className) {
        // Looks up a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, so
        // callers need no checked-exception handling.
        try {
            return Class.forName(className);
        } catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}

package com.taltavia.arch;

import com.taltavia.appmod.Ora8PooledAppMgr;
import com.taltavia.appmod.OraPooledAppMgr;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Category;

/**
 * Containes methods for interoperation with 
 * database in archivation process. Manipulates with
 * connection pool and performs SQL-queries, DB-calls.
 * 
 * @see com.taltavia.appmod.OraPooledAppMgr
 * @see ArchiveApprover
 **/
public
class Ora8PooledArchiver
    extends Ora8PooledAppMgr
    implements ArchiveApprover
{
	/**
	 *	Logger for this class.
	 **/
        private static Category syslog = Category.getInstance( Ora8PooledArchiver.class.getName() );

    /**
     *  Constructor of class.
	 *	@exception SQLException
	 *	@exception ArchiveConnectException
     **/
    public
    Ora8PooledArchiver() throws SQLException, ArchiveConnectException
    {
    }

    /**
     *  Check if the document with identifier id can be moved to archive.
     *
     *  @return true if document with id can be archived and false if not.
     *	@param id
	 *  @exception ProcessArchiveException
     **/
    public boolean isMoveApproved(String id) throws ProcessArchiveException
    {
        syslog.debug("isMoveApproved: <- id=" + id);
		Connection conn = null;
	    CallableStatement cstmt = null;
		try
		{
			conn = OraPooledAppMgr.ds.getConnection();
			// Parameter 1 receives the return value of the stored function ApproveArchivate, and
			// parameter 2 is the document id.
			cstmt = conn.prepareCall("{? = call ApproveArchivate(?)}");
			cstmt.setString(2, id);
			cstmt.registerOutParameter(1, Types.INTEGER);
		    cstmt.execute();
			int status = cstmt.getInt(1);
			// Any nonzero status approves the move, and only 0 denies it.
			if (status == 0)
				return false;
			else
				return true;
		} 
		catch (SQLException e)
		{
			syslog.error("isMoveApproved: " + e);
			try
			{
				if (isFatal(e))
				{
					OraPooledAppMgr.ds.close();
					fatalFlag = true;
				}
			}
			catch (SQLException ex)
			{
			}
			// Any SQL error counts as a denial, so the document stays where it is and the error is
			// not passed to the caller.
			return false; 
		}
		finally
		{
			try
			{
				if (cstmt != null)
					cstmt.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
			}
		}
	}

	/**
	 * ClassNotFoundException is turned into the unchecked NoClassDefFoundError.
	 */
	static Class class$(String className)
    {
        try
        {
        	return Class.forName(className);
    	}
        catch (ClassNotFoundException e)
        {
        	throw new NoClassDefFoundError(e.getMessage());
    	}
	}

}

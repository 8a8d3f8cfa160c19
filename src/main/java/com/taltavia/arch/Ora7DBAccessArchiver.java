/*
 * Moves documents from tblDocument into tblArchDocument through the data source inherited from
 * OraPooledDBAccessMgr, and supports two modes. Per-document mode pairs getExpiredDocuments, which
 * pages through expired docIDs at most 99 at a time using a static docID cursor, with
 * moveExpiredDocument, which copies one row and then deletes it. Batch mode, moveToArch, selects
 * up to 99 expired rows, copies and deletes each one in its own transaction, and queries again
 * whenever a full batch has been consumed. Each method takes and closes its own connection and
 * wraps SQL and I/O errors in ProcessArchiveException.
 */
package com.taltavia.arch;

import com.taltavia.appmod.OraPooledDBAccessMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Category;

public class Ora7DBAccessArchiver extends OraPooledDBAccessMgr
										implements ArchiveMover, BatchArchiveMover {
  /**
   * Both queries use ROWNUM < 100, which caps a batch at 99 rows; moveToArch also compares a row
   * position, as text, against this string to detect a full batch.
   */
  private final static String rowNum = "100";
  /**
   * Static cursor shared by every instance in the JVM. It holds the last docID returned by
   * getExpiredDocuments and starts at "0"; only getExpiredDocuments moves it.
   */
  private static String docPassed = "0";
  private static Category syslog = Category.getInstance(Ora7DBAccessArchiver.class.getName());

  public Ora7DBAccessArchiver() throws ArchiveConnectException, SQLException{
    super();
  }

  /**
   * Finds the next batch of documents inserted before insdate, continuing
   * after the last docID returned by the previous call.
   * @param insdate Date documents inserted before this date are found
   * @return Collection here will contains String docIDs corr. docs by inputed insdate
   * @exception ProcessArchiveException exception
   */
  public Collection getExpiredDocuments(Date insdate) throws ProcessArchiveException{
		// A Vector keeps rows in query order, so lastElement below is the last row read; the ORDER
		// BY makes that the highest docID in the page.
		Vector col = new Vector();

    Connection   conn  = null;
    PreparedStatement pstmt = null;

    syslog.debug("getExpiredDocuments <- "+insdate);

		try {
      // ds is the data source inherited from OraPooledDBAccessMgr; each call takes its own
      // connection and closes it in finally.
      conn = this.ds.getConnection();
			try {
        // The rows are ordered by docID before ROWNUM cuts the batch, so the batch holds the
        // lowest docIDs above the cursor and its last element is the highest.
        String sql = "SELECT docID FROM (SELECT docID FROM tblDocument WHERE insDate < ? AND docID > ? ORDER BY docID) WHERE ROWNUM < "+rowNum;

				pstmt = conn.prepareStatement(sql);
        pstmt.setDate(1, new java.sql.Date (insdate.getTime()));
        // The cursor is bound as a string, which is the form in which it is stored.
        pstmt.setString(2, this.docPassed);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					// docIDs are read as int and returned as decimal strings; moveExpiredDocument
					// and the cursor both take ids in that form.
					col.add(new String(""+rs.getInt(1)));
	 			}
			}catch(SQLException e){
        syslog.error("getExpiredDocuments Exception is :"+e);
        e.printStackTrace();
    		throw new ProcessArchiveException("Ora7DBAccessArchiver::getExpiredDocuments Exception is :"+e);
			}
		}catch(SQLException e){
			syslog.error("getExpiredDocuments Exception is :"+e);
			e.printStackTrace();
			throw new ProcessArchiveException("Ora7DBAccessArchiver::getExpiredDocuments Exception is :"+e);
		}finally{
			// Close errors are swallowed so they cannot replace the result or the exception
			// already being thrown.
			if(conn != null)
				try{
					if(pstmt!=null){pstmt.close();pstmt=null;}
					conn.close();
				}catch(SQLException e){;}
		}
		syslog.debug("getExpiredDocuments:: documents by specified date -  "+col.size());
		
		if(col.size() > 0) {
			// Moving the cursor to the highest id just returned makes the next call start above
			// it. For example, the first call returns up to 99 ids, and the next call returns only
			// ids past the last of them. An empty page leaves the cursor unchanged, so calls past
			// the end keep returning empty collections.
			this.docPassed = (String)col.lastElement();
		}
		
		return col;
  }

  /**
   * Moves a doc (specified by ID) into other table and then delete it
   * from inital table
   * @param id String id of doc concret to moving
   * @exception ProcessArchiveException exception
   */
  public void moveExpiredDocument(String id) throws ProcessArchiveException{
    Connection   conn  = null;
    PreparedStatement   pstmt = null, pstmt2 = null, pstmt3 = null;
    ResultSet rs = null;

    syslog.debug("moveExpiredDocument id =  "+id);

    try {
		
      conn = this.ds.getConnection();
      try {
    // All three statements are prepared on the same connection. The SELECT and the DELETE bind id
    // as a string, while the INSERT binds docID as the int read back from the row.
    String sql = "SELECT docID, document, stan, signatureDate, "+
					"signatureAlgorithm, signatureValue, insDate, status, certID, extInfo, reserv1 "+
					"FROM tblDocument WHERE docID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, id);

    String sql2 = "INSERT INTO tblArchDocument (docID, document, stan,"+
                               " signatureDate, signatureAlgorithm,"+
                               " signatureValue, insDate, status, certID, extInfo, reserv1)"+
                      						" VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    pstmt2 = conn.prepareStatement(sql2);

		String sql3 = "DELETE FROM tblDocument WHERE docID = ?";
    pstmt3 = conn.prepareStatement(sql3);
    pstmt3.setString(1, id);
    // If no row matches id, the loop body never runs, so nothing is copied or deleted and no error
    // is raised.
    rs = pstmt.executeQuery();
    while (rs.next()) {
      int docID = rs.getInt(1);
      pstmt2.setInt(1,docID);
      // The document column is read fully into memory in 2048-byte chunks, so its exact length is
      // known for setBinaryStream, which takes a length.
      byte [] buf = new byte[2048];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      InputStream is = rs.getBinaryStream(2);
      int i=0;
			while((i=is.read(buf))!=-1) {
        baos.write(buf,0,i);
      }
      baos.flush();
		  baos.close();

      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      pstmt2.setBinaryStream(2, bais, baos.toByteArray().length);

      pstmt2.setString(3, rs.getString(3));
      pstmt2.setDate(4 , rs.getDate(4));

      pstmt2.setString(5, rs.getString(5));
      pstmt2.setString(6, rs.getString(6));
      pstmt2.setDate(7, rs.getDate(7));
      pstmt2.setInt(8, rs.getInt(8));
      pstmt2.setInt(9, rs.getInt(9));
      pstmt2.setString(10, rs.getString(10));
      pstmt2.setString(11, rs.getString(11));
      // The insert and the delete share one transaction; if either fails, the catch below rolls it
      // back, so the copy is not kept without the delete.
      synchronized (conn) {
        conn.setAutoCommit(false);

        pstmt2.executeUpdate();
        pstmt3.executeUpdate();

        conn.commit();
        // Autocommit is switched back on before the connection goes back to the pool.
        conn.setAutoCommit(true);
      }
    }
    }catch (SQLException e){
      // Rollback errors are swallowed so the original SQLException is the one wrapped and thrown.
      try{
        if (conn != null) {
          conn.rollback();
          conn.setAutoCommit(true);
        }
      }catch(SQLException ex){;}
      e.printStackTrace();
	  throw new ProcessArchiveException("Ora7DBAccessArchiver:: moveExpiredDocument: Exception is :"+e);
    }
  }catch( SQLException e ){
      // Only getConnection can raise an SQLException that gets this far, because the inner catch
      // rethrows as ProcessArchiveException; conn is therefore still null and the rollback is
      // skipped.
      try{
        if (conn != null) {
          conn.rollback();
          conn.setAutoCommit(true);
        }
      }catch(SQLException ex){;}
      e.printStackTrace();
      throw new ProcessArchiveException("Ora7DBAccessArchiver::moveExpiredDocument Exception is :"+e);
    }catch(IOException ioe) {
      ioe.printStackTrace();
    	throw new ProcessArchiveException("Ora7DBAccessArchiver::moveToArch::"+ioe);
    }finally{
    	if(conn != null)
    		try{
    			if(pstmt!=null){pstmt.close();pstmt=null;}
    			if(pstmt2!=null){pstmt2.close();pstmt2=null;}
    			if(pstmt3!=null){pstmt3.close();pstmt3=null;}
    			conn.setAutoCommit(true);
    			conn.close();	
    		}catch(SQLException e){;}
    }
  }

  /**
   * Moves documents inserted before currentPeriod into the archive table
   * in batches and deletes them from the initial table.
   * @param currentPeriod Date - documents inserted before this date are archived.
   * @exception ProcessArchiveException exception
   */
  public void moveToArch(Date currentPeriod) throws ProcessArchiveException{
    Connection   conn  = null;
    PreparedStatement   pstmt2 = null, pstmt3 = null, pstmt1 = null;
    ResultSet rs = null;

    syslog.debug("moveToArch <- "+currentPeriod);

		try{
			conn = this.ds.getConnection();

			try{
				// Unlike getExpiredDocuments, this query has no docID cursor. Each rerun finds
				// whatever expired rows remain, which works because each copied row is deleted
				// before the rerun.
				String sql1 = "SELECT docID, document, stan, signatureDate, "+
							 "signatureAlgorithm, signatureValue, insDate, status, certID, extInfo, reserv1 "+
							 "FROM tblDocument WHERE insDate < ? AND ROWNUM < "+rowNum;

				pstmt1 = conn.prepareStatement(sql1);
				pstmt1.setDate(1, new java.sql.Date (currentPeriod.getTime()));

				String sql2 = "INSERT INTO tblArchDocument (docID, document, stan,"+
										 " signatureDate, signatureAlgorithm,"+
										 " signatureValue, insDate, status, certID, extInfo, reserv1)"+
										 " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
				pstmt2 = conn.prepareStatement(sql2);

				String sql3 = "DELETE FROM tblDocument WHERE docID = ?";
				pstmt3 = conn.prepareStatement(sql3);

				// Each row gets its own commit, so a failure part-way through leaves the rows
				// already committed in the archive table.
				rs = pstmt1.executeQuery();
				
				int docID = 0;
				while (rs.next()) {
					docID = rs.getInt(1);
					pstmt2.setInt(1,docID);

					byte [] buf = new byte[2048];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					InputStream is = rs.getBinaryStream(2);
					int i=0;
					while((i=is.read(buf))!=-1) {
						baos.write(buf,0,i);
					}
	
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					pstmt2.setBinaryStream(2, bais, baos.toByteArray().length);
					pstmt2.setString(3, rs.getString(3));
					pstmt2.setDate  (4, rs.getDate(4));
					pstmt2.setString(5, rs.getString(5));
					pstmt2.setString(6, rs.getString(6));
					pstmt2.setDate(7, rs.getDate(7));
					pstmt2.setInt(8, rs.getInt(8));
					pstmt2.setInt(9, rs.getInt(9));
					pstmt2.setString(10, rs.getString(10));
					pstmt2.setString(11, rs.getString(11));
					synchronized (conn) {
						conn.setAutoCommit(false);
	
						pstmt2.executeUpdate();
						// The DELETE is bound per row to the int docID that was just copied.
						pstmt3.setInt(1, docID);
						pstmt3.executeUpdate();
	
						conn.commit();
	
						conn.setAutoCommit(true);
					}
					
					// end of the current batch: fetch the next one
					int nextRow =  rs.getRow()+1;
					// Example with 230 expired rows: batches of 99 and 99 each reach row 99 and
					// trigger a rerun; the third batch has 32 rows, and at row 32 nextRow is 33,
					// so no rerun happens and the loop ends when rs runs out.
					String nextRowText = ""+nextRow;
					
					// Example: on row 99 nextRow is 100, equal to rowNum, so the query runs again. A
					// batch shorter than 99 rows ends the loop.
					if(nextRowText.equalsIgnoreCase(rowNum)) {
						conn.setAutoCommit(false);
						// Reassigning rs makes the loop continue with the first row of the new
						// batch; the rows just deleted are no longer selected.
						rs = pstmt1.executeQuery();
					}
				}
			}catch (SQLException e){
				// The rollback undoes only the current row's uncommitted insert and delete; rows
				// committed earlier stay in tblArchDocument.
				try{
					if (conn != null) 
						conn.rollback();
				}catch(SQLException ex){;}
				conn.setAutoCommit(true);
				syslog.error("moveToArch::Exception "+e);
				e.printStackTrace();
				throw new ProcessArchiveException("Ora7DBAccessArchiver::moveToArch::"+e);
			}
		}catch( SQLException e ){
			try{
				// When isFatal judges the error fatal, the shared data source is closed and the
				// inherited fatalFlag is set; in both cases the error is rethrown, wrapped.
				if(isFatal(e)){
					OraPooledDBAccessMgr.ds.close();
					fatalFlag = true;
				}
			}catch(SQLException sqle){;}
			throw new ProcessArchiveException("Ora7DBAccessArchiver::moveToArch::"+e);
		}catch(IOException ioe) {
			ioe.printStackTrace();
			throw new ProcessArchiveException("Ora7DBAccessArchiver::moveToArch::"+ioe);
		}finally{
			try{
				if(pstmt1!=null){pstmt1.close();pstmt1=null;}
				if(pstmt2!=null){pstmt2.close();pstmt2=null;}
				if(pstmt3!=null){pstmt3.close();pstmt3=null;}
				if(conn!=null){conn.close();}
			}catch(SQLException sqle){;}
		}
	}
}

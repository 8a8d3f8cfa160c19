/*
 * Passes XML text to stored database functions through temporary CLOBs, using one connection per
 * call with auto-commit off, so each call commits or rolls back as one unit. Every method first
 * creates a temporary CLOB with DBMS_LOB.createTemporary and streams the text into it. It then
 * calls saveXMLRequest or processXMLRequest, whose integer return value must be 0 for success. The
 * processing methods read the reply CLOB in 16384-char chunks and free it with
 * DBMS_LOB.freeTemporary before committing. SQL and I/O errors are rolled back and rethrown as
 * DAOException, and a SQL error judged fatal by isFatal also closes ds and sets fatalFlag.
 */
package com.taltavia.appmod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Category;

public class Ora8PooledAppMgr extends OraPooledAppMgr {
  private static Category syslog = Category.getInstance(Ora8PooledAppMgr.class.getName());

  /**
   * Stores doc under the key stan by calling saveXMLRequest, and commits only when that function
   * returns 0; a null doc makes write throw NullPointerException, which is not wrapped, though
   * finally still releases the CLOB and the connection.
   */
  public void saveRawData( String stan, String doc ) throws DAOException {
    if(syslog.isDebugEnabled()) {
        syslog.debug("saveRawData: <- "+doc+":");
    }/*checkdebug*/
    Connection conn = null;
    CallableStatement cstmt = null;
    CLOB inClob = null;
    try {
        conn = ds.getConnection();
        conn.setAutoCommit(false);
        // The first parameter is IN OUT, so it is bound as null and registered as a CLOB; the
        // driver then hands back the new temporary LOB, and true asks for it to be cached.
        cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
        ((OracleCallableStatement)cstmt).setClob(1,null); //setClob
        cstmt.registerOutParameter(1,Types.CLOB);
        cstmt.execute();
        inClob = (CLOB)((OracleCallableStatement)cstmt).getClob(1); //getClob
        Writer w =new BufferedWriter(inClob.getCharacterOutputStream());
        w.write(doc);
        w.flush();
        // The writer is closed before the CLOB is bound, so all buffered characters are in the LOB
        // when the stored function reads it.
        w.close();
        cstmt.close();
        cstmt = conn.prepareCall("{? = call saveXMLRequest(?,?)}");
        cstmt.setString(2,stan);
        ((OracleCallableStatement)cstmt).setClob(3,inClob); //setClob
        cstmt.registerOutParameter(1,Types.INTEGER);
        cstmt.execute();

        int status = cstmt.getInt(1);
        // A nonzero status is turned into a SQLException so it takes the same path as a driver
        // error: logged, checked by isFatal, rolled back and wrapped in DAOException.
        if( status != 0 ) {
            syslog.error("saveRawData: status = "+status);
            throw new SQLException("Can't save XML data");
        }/*chkstatus*/
        conn.commit();
    } catch(SQLException sqlEx) {
      syslog.error("saveRawData:"+sqlEx);
      try {
          // Runs before the rollback, so ds is closed and fatalFlag set even when the rollback
          // then fails and its exception is swallowed.
          if( isFatal(sqlEx) ) { ds.close(); fatalFlag = true; }
          if( conn!=null ) conn.rollback();
      } catch(SQLException sqle) {/*ignored*/}
      throw new DAOException(sqlEx);
    } catch(IOException ioEx) {
      syslog.error("saveRawData:"+ioEx,ioEx);
      try {
          if( conn!=null ) conn.rollback();
      } catch(SQLException sqlEx) {/*ignored*/}
      throw new DAOException("I/O:"+ioEx.getMessage());
    } finally {
      // Runs on success, on every exception and on early returns; auto-commit is switched back on
      // before close because it was turned off at the start.
      if(conn!=null) try {
              if( cstmt!=null ) { cstmt.close(); cstmt=null; }
              if( inClob!=null ) inClob.freeTemporary();
              conn.setAutoCommit(true);
              conn.close();
            } catch(SQLException sqlEx) {/*ignored*/}
    }
    syslog.debug("saveRawData: ->.");
  }/*saveRawData*/

  /**
   * Sends request to processXMLRequest and returns the reply CLOB as a String; it returns null,
   * after rollback, when the status is nonzero, and an empty reply CLOB gives an empty string.
   */
  public String processXmlData( String request ) throws DAOException {
    Connection conn=null;
    CallableStatement cstmt = null;
    CLOB inClob = null;
    StringBuffer buf=new StringBuffer(16384);
    if(syslog.isDebugEnabled()) {
        syslog.debug("processXmlData: <- "+request+":");
    }/*checkdebug*/
    String answer = null;
    try {
      conn = ds.getConnection();
      conn.setAutoCommit(false);
      cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
      ((OracleCallableStatement)cstmt).setClob(1,null); //setClob
      cstmt.registerOutParameter(1,Types.CLOB);
      cstmt.execute();
      inClob = (CLOB)((OracleCallableStatement)cstmt).getClob(1); //getClob
      Writer w =new BufferedWriter(inClob.getCharacterOutputStream());
      w.write(request);
      w.flush();
      w.close();
      cstmt.close();
      cstmt = conn.prepareCall("{? = call processXMLRequest(?,?)}");
      ((OracleCallableStatement)cstmt).setClob(2,inClob); //setClob
      cstmt.registerOutParameter(1,Types.INTEGER);
      cstmt.registerOutParameter(3,Types.CLOB);
      cstmt.execute();
      int status = cstmt.getInt(1);
      if( status != 0 ) {
          syslog.error("Ora8PooledAppMgr::processXmlData: status = "+status);
          // The reply CLOB may still have been produced on failure, so it is freed here before the
          // early return; the finally block still frees inClob and closes cstmt.
          CLOB rep = (CLOB)((OracleCallableStatement)cstmt).getClob(3);
          if( rep!=null ) rep.freeTemporary();
          conn.rollback();
          return null;
      }/*chkstatus*/

      CLOB outClob = null;
      BLOB outBlob = null;
      outClob = (CLOB)((OracleCallableStatement)cstmt).getClob(3);
      Reader reader=null;
      reader=new BufferedReader(outClob.getCharacterStream());
      char data[]=new char[16384];
      int chs=0;
      // Reads in chunks of up to 16384 chars; for example a 40000-char reply takes three reads of
      // 16384, 16384 and 7232 before read returns -1.
      while((chs=reader.read(data))!=-1) {
          buf.append(data,0,chs);
      }/*while*/
      reader.close();
      cstmt.close();
      // The reply LOB is freed through a server call on the same connection before commit, and
      // this statement stays in cstmt so the finally block closes it.
      cstmt = conn.prepareCall("{call DBMS_LOB.freeTemporary(?)}");
      ((OracleCallableStatement)cstmt).setClob(1,outClob); //setClob
      cstmt.execute();
      conn.commit();
    } catch(SQLException sqlEx) {
      syslog.error("processXmlData:"+sqlEx,sqlEx);
      try {
        if(isFatal(sqlEx)) { ds.close(); fatalFlag = true; }
        if( conn!=null ) conn.rollback();
      } catch(SQLException sqle) {/*ignored*/}
      throw new DAOException(sqlEx);
    } catch(UnsupportedEncodingException encEx) {
      syslog.error("processXmlData:"+encEx);
      try { if( conn!=null ) conn.rollback();
      } catch(SQLException sqle) {/*ignored*/}
      throw new DAOException("Encoding:"+encEx.getMessage());
    } catch(IOException ioEx) {
      syslog.error("processXmlData:I/O error:"+ioEx,ioEx);
      try {
          if( conn!=null ) conn.rollback();
      } catch(SQLException sqlEx) {/*ignored*/}
      throw new DAOException("I/O:"+ioEx.getMessage());
    } finally {
      if(conn!=null) try {
              if( cstmt!=null ) { cstmt.close(); cstmt=null; }
              if( inClob!=null ) inClob.freeTemporary();
              conn.setAutoCommit(true);
              conn.close();
          }
        catch(SQLException sqlEx) {/*ignored*/}
    }
    // Only reached after a successful commit, because every catch rethrows and the failed-status
    // branch has already returned.
    answer = buf.toString();
    if(syslog.isDebugEnabled()) {
        syslog.debug("processXmlData: -> "+answer);
    }/*checkdebug*/
    return answer;
  }/*processXmlData*/

  /**
   * Same flow as the single-argument variant, but it also passes extInfo as parameter 4 and
   * returns a two-element array holding the reply text and the VARCHAR output parameter 5; it
   * returns null instead of an array when the status is nonzero.
   */
  public String[] processXmlData( String request, String extInfo ) throws DAOException {
    Connection conn=null;
    CallableStatement cstmt = null;
    CLOB inClob = null;
    StringBuffer buf=new StringBuffer(16384);
    if(syslog.isDebugEnabled()) {
        syslog.debug("processXmlData: <- Request="+request+", ExtInfo="+extInfo);
    }/*checkdebug*/
    String[] answer = null;
    String outInf = null;
    try {
      conn = ds.getConnection();
      conn.setAutoCommit(false);
      cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
      ((OracleCallableStatement)cstmt).setClob(1,null); //setClob
      cstmt.registerOutParameter(1,Types.CLOB);
      cstmt.execute();
      inClob = (CLOB)((OracleCallableStatement)cstmt).getClob(1); //getClob
      Writer w =new BufferedWriter(inClob.getCharacterOutputStream());
      w.write(request);
      w.flush();
      w.close();
      cstmt.close();
      cstmt = conn.prepareCall("{? = call processXMLRequest(?,?,?,?)}");
      cstmt.setString(4,extInfo); //setExtInf
      ((OracleCallableStatement)cstmt).setClob(2,inClob); //setClob
      cstmt.registerOutParameter(1,Types.INTEGER);
      cstmt.registerOutParameter(3,Types.CLOB);
      cstmt.registerOutParameter(5,Types.VARCHAR);
      cstmt.execute();
      int status = cstmt.getInt(1);
      if( status != 0 ) {
          syslog.warn("processXmlData: status = "+status);
          CLOB rep = (CLOB)((OracleCallableStatement)cstmt).getClob(3);
          if( rep!=null ) rep.freeTemporary();
          conn.rollback();
          return null;
      }/*chkstatus*/
      // The VARCHAR output is read after the status check, so it is never returned from a failed
      // call.
      outInf = cstmt.getString(5);
      CLOB outClob = null;
      BLOB outBlob = null;
      outClob = (CLOB)((OracleCallableStatement)cstmt).getClob(3);
      Reader reader=null;
      reader=new BufferedReader(outClob.getCharacterStream());
      char data[]=new char[16384];
      int chs=0;
      while((chs=reader.read(data))!=-1) {
          buf.append(data,0,chs);
      }/*while*/
      reader.close();
      cstmt.close();
      cstmt = conn.prepareCall("{call DBMS_LOB.freeTemporary(?)}");
      ((OracleCallableStatement)cstmt).setClob(1,outClob); //setClob
      cstmt.execute();
      conn.commit();
    } catch(SQLException sqlEx) {
      syslog.error("processXmlData:"+sqlEx,sqlEx);
      try {
        if(isFatal(sqlEx)) { ds.close(); fatalFlag = true; }
        if( conn!=null ) conn.rollback();
      } catch(SQLException sqle) {/*ignored*/}
      throw new DAOException(sqlEx);
    } catch(UnsupportedEncodingException encEx) {
      syslog.error("processXmlData:"+encEx);
      try {
          if( conn!=null ) conn.rollback();
      } catch(SQLException sqle) {/*ignored*/}
      throw new DAOException("Encoding:"+encEx.getMessage());
    } catch(IOException ioEx) {
      syslog.error("processXmlData:I/O error:"+ioEx,ioEx);
      try {
          if( conn!=null ) conn.rollback();
      } catch(SQLException sqlEx) {/*ignored*/}
      throw new DAOException("I/O:"+ioEx.getMessage());
    } finally {
      if(conn!=null) try {
              if( cstmt!=null ) { cstmt.close(); cstmt=null; }
              if( inClob!=null ) inClob.freeTemporary();
              conn.setAutoCommit(true);
              conn.close();
          }
        catch(SQLException sqlEx) {/*ignored*/}
    }
    // Index 0 holds the reply text and index 1 holds the value of outInf, which may be null if the
    // procedure left parameter 5 unset.
    answer=new String[2];
    answer[0]=buf.toString();
    answer[1]=outInf;
    if(syslog.isDebugEnabled()) {
        syslog.debug("processXmlData: -> Response="+answer[0]+", ExtInfo="+answer[1]);
    }/*checkdebug*/
    return answer;
  }/*processXmlData*/

/** constructor
*/
  public Ora8PooledAppMgr() throws SQLException {
    super();
  }/*constructor*/
}/*Ora8PooledAppMgr*/

package oracle.jdbc.driver;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Stand-in for Oracle's callable statement (the Oracle database stand-in, see OracleDriver): the
 * LOB members the program calls on a cast CallableStatement. It does not extend
 * CallableStatement, so setClob(i, null) and setBlob(i, null) name one method each.
 */
public interface OracleCallableStatement
{
    void setClob(int parameterIndex, CLOB clob) throws SQLException;

    void setBlob(int parameterIndex, BLOB blob) throws SQLException;

    Clob getClob(int parameterIndex) throws SQLException;

    Blob getBlob(int parameterIndex) throws SQLException;
}

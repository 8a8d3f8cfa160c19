package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Stand-in for Oracle's BLOB (the Oracle database stand-in, see oracle.jdbc.driver.OracleDriver):
 * a binary LOB held by the client. The statements of the stand-in give one from getBlob and bind
 * one by its bytes; getBinaryOutputStream writes them.
 */
public class BLOB implements Blob
{
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public BLOB(byte[] data)
    {
        this.data.writeBytes(data);
    }

    /** Writes at the end of the LOB (a new temporary LOB is empty). */
    public OutputStream getBinaryOutputStream()
    {
        return data;
    }

    public long length()
    {
        return data.size();
    }

    public byte[] getBytes(long pos, int length)
    {
        byte[] b = new byte[length];
        System.arraycopy(data.toByteArray(), (int) pos - 1, b, 0, length);
        return b;
    }

    public InputStream getBinaryStream()
    {
        return new ByteArrayInputStream(data.toByteArray());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public long position(byte[] pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public long position(Blob pattern, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int setBytes(long pos, byte[] bytes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public OutputStream setBinaryStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void free() { }
}

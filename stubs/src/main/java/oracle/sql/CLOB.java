package oracle.sql;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Stand-in for Oracle's CLOB (the Oracle database stand-in, see oracle.jdbc.driver.OracleDriver):
 * a character LOB held by the client. The statements of the stand-in give one from getClob and
 * bind one by its text; its streams read and write that text.
 */
public class CLOB implements Clob
{
    private final StringWriter text = new StringWriter();

    public CLOB(String text)
    {
        this.text.write(text);
    }

    /** Writes at the end of the LOB (a new temporary LOB is empty). */
    public Writer getCharacterOutputStream()
    {
        return text;
    }

    public Reader getCharacterStream()
    {
        return new StringReader(text.toString());
    }

    public long length()
    {
        return text.getBuffer().length();
    }

    public String getSubString(long pos, int length)
    {
        return text.getBuffer().substring((int) pos - 1, (int) pos - 1 + length);
    }

    /** Frees the temporary LOB: its text is dropped. */
    public void freeTemporary() throws SQLException
    {
        text.getBuffer().setLength(0);
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getAsciiStream() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public long position(String searchstr, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public long position(Clob searchstr, long start) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int setString(long pos, String str) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int setString(long pos, String str, int offset, int len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.io.OutputStream setAsciiStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Writer setCharacterStream(long pos) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void truncate(long len) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void free() { }
}

package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.hsqldb.jdbc.JDBCDriver;

/**
 * Stand-in for Oracle's JDBC driver, part of the Oracle database stand-in: it hands the work to
 * an HSQLDB server in Oracle syntax mode (oracle.standin.Launcher starts one).
 * jdbc:oracle:thin:@HOST:PORT:NAME reaches database NAME of the server at HOST:PORT. The
 * connections adapt only where HSQLDB differs from what the program expects of Oracle's driver:
 * <ul>
 * <li>{? = call f(...)}: HSQLDB functions have no OUT parameters, so it runs as {call f(?, ...)}
 * on the stand-in's procedure f, whose first parameter is the OUT status;</li>
 * <li>setClob/setBlob with null or with a stand-in CLOB/BLOB, getClob/getBlob giving a stand-in
 * CLOB/BLOB (a LOB is bound and read as its content);</li>
 * <li>executeQuery on a call or an INSERT;</li>
 * <li>a unique key violation is reported with Oracle's text (ORA-00001).</li>
 * </ul>
 */
public class OracleDriver implements Driver
{
    private static final String PREFIX = "jdbc:oracle:thin:@";

    private static final Pattern FUNCTION_CALL = Pattern.compile(
        "\\{\\s*\\?\\s*=\\s*call\\s+([\\w.$]+)\\s*(?:\\((.*)\\))?\\s*\\}",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String[] hostPortName = url.substring(PREFIX.length()).split(":");
        if (hostPortName.length != 3)
            throw new SQLException("Not jdbc:oracle:thin:@HOST:PORT:NAME: " + url);
        return (Connection) adapt(new JDBCDriver().connect("jdbc:hsqldb:hsql://" + hostPortName[0]
            + ":" + hostPortName[1] + "/" + hostPortName[2], info), Connection.class);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    private static Object adapt(Object target, Class... types)
    {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), types, new Adapter(target));
    }

    /** {? = call f(a, ...)} as {call f(?, a, ...)}: the parameter indexes stay the same. */
    private static String callSql(String sql)
    {
        Matcher call = FUNCTION_CALL.matcher(sql.trim());
        if (!call.matches())
            return sql;
        String args = call.group(2) == null || call.group(2).isBlank() ? "" : ", " + call.group(2);
        return "{call " + call.group(1) + "(?" + args + ")}";
    }

    /** A LOB's content: a String for a Clob, a byte[] for a Blob. */
    private static Object content(Object v) throws SQLException
    {
        if (v instanceof Clob)
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        if (v instanceof Blob)
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        return v;
    }

    private static Throwable oracleError(Throwable e)
    {
        if (e instanceof SQLException && "23505".equals(((SQLException) e).getSQLState()))
            return new SQLIntegrityConstraintViolationException("ORA-00001: unique constraint ("
                + e.getMessage() + ") violated", "23000", 1, e);
        return e;
    }

    private static class Adapter implements InvocationHandler
    {
        private final Object target;

        Adapter(Object target)
        {
            this.target = target;
        }

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
        {
            String name = m.getName();
            int n = a == null ? 0 : a.length;
            try {
                if (target instanceof Connection && n == 1 && name.equals("prepareCall"))
                    return adapt(((Connection) target).prepareCall(callSql((String) a[0])),
                                 CallableStatement.class, OracleCallableStatement.class);
                if (target instanceof Connection && n == 1 && name.equals("prepareStatement"))
                    return adapt(((Connection) target).prepareStatement((String) a[0]),
                                 PreparedStatement.class);
                if ((name.equals("setClob") || name.equals("setBlob")) && n == 2
                    && (a[1] == null || a[1] instanceof CLOB || a[1] instanceof BLOB)) {
                    if (a[1] == null)
                        ((PreparedStatement) target).setNull((Integer) a[0], name.equals("setClob") ? Types.CLOB : Types.BLOB);
                    else
                        ((PreparedStatement) target).setObject((Integer) a[0], content(a[1]));
                    return null;
                }
                if ((name.equals("getClob") || name.equals("getBlob")) && n == 1
                    && a[0] instanceof Integer && target instanceof CallableStatement) {
                    Object v = content(((CallableStatement) target).getObject((Integer) a[0]));
                    if (v == null)
                        return null;
                    if (name.equals("getClob"))
                        return new CLOB((String) v);
                    return new BLOB(v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8));
                }
                if (name.equals("executeQuery") && n == 0) {
                    ((PreparedStatement) target).execute();
                    return ((PreparedStatement) target).getResultSet();
                }
                return m.invoke(target, a);
            } catch (InvocationTargetException e) {
                throw oracleError(e.getCause());
            } catch (SQLException e) {
                throw oracleError(e);
            }
        }
    }
}

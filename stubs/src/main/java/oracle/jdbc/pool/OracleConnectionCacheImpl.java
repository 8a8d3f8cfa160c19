package oracle.jdbc.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

/**
 * Stand-in for Oracle's connection cache, part of the Oracle database stand-in (see
 * oracle.jdbc.driver.OracleDriver): it hands out connections of OracleDriver; a closed one goes
 * back to the cache while fewer than the max limit are kept, and is closed otherwise (Oracle's
 * dynamic scheme: more connections than the limit may be in use at once).
 */
public class OracleConnectionCacheImpl
{
    private final Properties login = new Properties();
    private final LinkedList<Connection> cache = new LinkedList<Connection>();
    private String url;
    private int maxLimit = 1;
    private int active = 0;

    public OracleConnectionCacheImpl() throws SQLException
    {
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setUser(String user)
    {
        login.setProperty("user", user);
    }

    public void setPassword(String password)
    {
        login.setProperty("password", password);
    }

    public void setMaxLimit(int maxLimit)
    {
        this.maxLimit = maxLimit;
    }

    public synchronized Connection getConnection() throws SQLException
    {
        Connection c = cache.isEmpty() ? new OracleDriver().connect(url, login) : cache.removeFirst();
        active++;
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
            (proxy, m, a) -> {
                if (m.getName().equals("close") && a == null) {
                    if (!closed[0])
                        release(c);
                    closed[0] = true;
                    return null;
                }
                try {
                    return m.invoke(c, a);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    private synchronized void release(Connection c) throws SQLException
    {
        active--;
        if (cache.size() < maxLimit && !c.isClosed())
            cache.add(c);
        else
            c.close();
    }

    /** Closes the cached connections; those in use are closed when they come back. */
    public synchronized void close() throws SQLException
    {
        for (Connection c : cache)
            c.close();
        cache.clear();
        maxLimit = 0;
    }

    public synchronized int getActiveSize()
    {
        return active;
    }

    public synchronized int getCacheSize()
    {
        return cache.size() + active;
    }

    public int getMaxLimit()
    {
        return maxLimit;
    }

    public int getMinLimit()
    {
        return 0;
    }

    public int getCacheScheme()
    {
        return 1; // Oracle's DYNAMIC_SCHEME
    }
}

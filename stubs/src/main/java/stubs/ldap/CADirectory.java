package stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the CA's LDAP directory: an UnboundID in-memory directory server on loopback,
 * holding the entries of the LDIF files given, with no schema checks. The suffixes are the
 * entries whose parent is in no file. An entry with a userPassword accepts simple binds.
 * <pre>
 * CADirectory &lt;port, 0 for a free one&gt; &lt;ldif&gt; [&lt;ldif&gt;]...
 * </pre>
 */
public class CADirectory
{
    public static void main(String[] a) throws Exception
    {
        String[] ldif = new String[a.length - 1];
        System.arraycopy(a, 1, ldif, 0, ldif.length);
        InMemoryDirectoryServer ds = start(Integer.parseInt(a[0]), ldif);
        System.out.println("CA directory listening on " + ds.getListenAddress().getHostAddress()
                           + ":" + ds.getListenPort());
    }

    /** Starts the server; the caller stops it with shutDown(true). */
    public static InMemoryDirectoryServer start(int port, String... ldif) throws Exception
    {
        // DN order puts every entry after its parent
        TreeMap<DN, Entry> sorted = new TreeMap<DN, Entry>();
        for (String f : ldif)
        {
            LDIFReader r = new LDIFReader(f);
            for (Entry e = r.readEntry(); e != null; e = r.readEntry())
                sorted.put(e.getParsedDN(), e);
            r.close();
        }
        List<DN> suffixes = new ArrayList<DN>();
        for (DN dn : sorted.keySet())
            if (dn.getParent() == null || !sorted.containsKey(dn.getParent()))
                suffixes.add(dn);
        InMemoryDirectoryServerConfig cfg =
            new InMemoryDirectoryServerConfig(suffixes.toArray(new DN[0]));
        cfg.setSchema(null);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        for (Entry e : sorted.values())
            ds.add(e);
        ds.startListening();
        return ds;
    }
}

/*
 * Fetches an issuer's CRL and CRL signature from an LDAP directory through JNDI, binding with
 * simple authentication from the ldapUser and ldapPassword settings. The returned Hashtable maps
 * "crlsignature" to a byte array and "certificaterevocationlist" to a String array with one
 * element per attribute value. A key is absent when its attribute is missing, no entry matches,
 * the search times out or a naming error occurs. Errors are logged, never thrown, so callers must
 * check for the keys.
 */
package com.taltavia.gss;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class SKSRetriever
{
   private static String URL
      = "ldap://ca.example:389/ou=CAs,o=Example,c=RU";

// Fetches the CRL and its signature of the given issuer from LDAP.
   public static Hashtable getCRL(	String	issuer )
   {
       Syslog.dbg( 5, "SKSRetriever::getCRL <- issuer="+issuer+":");

       Hashtable prop = new Hashtable();

       Hashtable env = new Hashtable(11);
       env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
       // The issuer is appended to the base URL (configured ldapURL, else the default) with no
       // separator, becoming the tail of the provider URL.
       env.put("java.naming.provider.url", Cfg.getProperty("ldapURL", URL)
						+ issuer);
// authentication information
       env.put("java.naming.security.authentication", "simple");
       env.put("java.naming.security.principal", Cfg.getProperty("ldapUser"));
       env.put("java.naming.security.credentials", Cfg.getProperty("ldapPassword"));

       try {
// create initial context
           DirContext ctx = new InitialDirContext(env);
// Specify the ids of the attributes to return
           SearchControls ctls = new SearchControls();
// search the named object only
           ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

           // ldap_timeout is in seconds with default 5; "12" gives 12000 ms, and a non-numeric
           // value keeps 5000.
           int timeout = 5000;
           try { timeout = Integer.parseInt(Cfg.getProperty("ldap_timeout","5"))*1000; }
           catch (NumberFormatException nfe) { }

           ctls.setTimeLimit(timeout);
           String[] attrIDs = {
                           "crlsignature",
                           "certificaterevocationlist"
                          };

           ctls.setReturningAttributes(attrIDs);

           String filter = "(objectClass={0})";

           String[] filterArgs = { "certificationAuthority" };
           // An empty name with OBJECT_SCOPE searches only the entry the provider URL names; {0}
           // is filled from filterArgs, so that entry is returned only if it is a
           // certificationAuthority.
           NamingEnumeration answer = ctx.search("", filter, filterArgs, ctls);

           Attributes attrs;
           Attribute attr;
           String[] crl;
           NamingEnumeration e;
           NamingEnumeration ae;
           Object obj;

           if (answer.hasMore()) {
		attrs =	((SearchResult)answer.next()).getAttributes();
		ae = attrs.getAll();
		while (ae.hasMore()) {
		    attr = (Attribute)ae.next();
		    if (attr.getID().equals("crlsignature")) {
/* crlsignature can be set as a String or as array ! */
			obj=attr.get();

			// A String signature becomes bytes in the platform default charset, a byte array is
			// stored as is, and any other type leaves the key unset.
			if (obj instanceof String) {
			    Syslog.dbg(6, "SKSRetriever::getCRL:crlsig=STRING");
			    prop.put("crlsignature", ((String)obj).getBytes());
			}

			if (attr.get() instanceof byte[]) {
			    Syslog.dbg(6, "SKSRetriever::getCRL:crlsig=ARRAY");
			    prop.put("crlsignature", obj);
			}
		    }

		    if (attr.getID().equals("certificaterevocationlist")) {
			Syslog.dbg(6, "SKSRetriever::getCRL:Found "+attr.size()+" values.");
			// Sized from attr.size(); a value that is neither String nor byte[] leaves a null slot
			// because i still advances.
			crl = new String[attr.size()];
			int i=0;
			e = attr.getAll();
/* crl can be set as array of Strings or as an array of byte arrays ! */
			while (e.hasMore()) {
			    obj = e.next();
			    if (obj instanceof String) {
				crl[i] = (String)obj;
				Syslog.dbg(6, "SKSRetriever::getCRL:crl=STRING:"+crl[i]);
			    }

			    if (obj instanceof byte[]) {
				crl[i] = new String((byte[])obj);
				Syslog.dbg(6, "SKSRetriever::getCRL:crl=ARRAY:"+crl[i]);
			    }

			    i++;
			}
			prop.put("certificaterevocationlist", crl);
		    }
		}
	    }
	    ctx.close();
	}
	catch (TimeLimitExceededException tlee) {
	    // This catch must precede its superclass NamingException; a timeout is only a warning, and
	    // whatever was collected before it is returned.
	    Syslog.wrn("SKSRetriever::getCRL:time limit exceeded.");
	}
	catch (NamingException ne) {
	    Syslog.err("SKSRetriever::getCRL: SECURITY ALERT !!!:Can't get CRL: "+ne);
	    ne.printStackTrace();
	}

	return prop;
    }
}

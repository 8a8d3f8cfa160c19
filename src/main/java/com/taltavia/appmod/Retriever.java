/*
 * Looks up certificates and CRLs in an LDAP directory through JNDI. Each lookup opens its own
 * directory context with a simple bind using credentials from Cfg. It then runs one search with a
 * time limit taken from the ldap_timeout setting in seconds, and copies attributes of only the
 * first match into a Hashtable. The enumeration and context are closed in finally. An empty
 * Hashtable stands for no match, a timeout or a naming error, which are logged rather than thrown.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Category;

public class Retriever {

  /**
   * Logger named after this class; loadClass turns a missing class into NoClassDefFoundError
   * during class initialisation.
   */
  private static Category syslog =
    Category.getInstance(loadClass("com.taltavia.appmod.Retriever").getName());

  /**
   * Base URL that both retrieve methods search under; getCRL and findAll build their own URL
   * instead.
   */
  private String retrievalURL;

  /**
   * Fallback used when the constructor gets null or empty, and when Cfg has no ldapURL for findAll
   * or getCRL.
   */
  private static String URL = "ldap://ca.example:389/ou=CAs,o=EXAMPLE,c=RU";

  /**
   * Any non-empty addr is used verbatim, with no check of its format.
   */
  public Retriever(String addr) {
    if (addr == null || addr.equals(""))
      retrievalURL = URL;
    else
      retrievalURL = addr;
  }

  /**
   * Finds the certificate whose owner, issuer and version all match and returns its
   * usercertificate and serialnumber values; the map is empty when nothing matches or the search
   * fails.
   */
  public Hashtable retrieve(String subject_, String issuer_, String version_) {

    syslog
      .debug(
        "Retriever::retrieve <- subject="
          + subject_
          + ", issuer="
          + issuer_
          + ", version="
          + version_
          + ":");
    Hashtable prop = new Hashtable();

    // Simple bind with ldapUser and ldapPassword from Cfg; the capacity of 11 only sizes the
    // table.
    Hashtable env = new Hashtable(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, retrievalURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      ctx = new InitialDirContext(env);

      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // ldap_timeout is in seconds while setTimeLimit takes milliseconds, so the default "5" gives
      // 5 * 1000 = 5000 ms; a non-numeric setting keeps 5000.
      int timeout = 5000;
      try {
        timeout = Integer.parseInt(Cfg.getProperty("ldap_timeout", "5")) * 1000;
      } catch (NumberFormatException e) {
      }
      ctls.setTimeLimit(timeout);

      String[] attrIDs =
        { "usercertificate", "serialnumber" };
      ctls.setReturningAttributes(attrIDs);

      // JNDI fills {0}..{2} from filterArgs and escapes filter special characters such as
      // parentheses and asterisks in each value, so the arguments are matched literally.
      String filter = "(&(&(owner={0})(issuer={1})(version={2})))";
      String[] filterArgs = { subject_, issuer_, version_ };

      answer = ctx.search("", filter, filterArgs, ctls);
      // Only the first search result is used; any further matches are ignored.
      if (!answer.hasMore())
        return prop;
      SearchResult sr = (SearchResult) answer.next();
      Attributes attrs = sr.getAttributes();

      // get() yields only the first value of each attribute.
      prop.put("usercertificate", attrs.get("usercertificate").get());
      prop.put("serialnumber", attrs.get("serialnumber").get());

      ctx.close();
      syslog.debug("retrieve:Found.");
      return prop;

    } catch (TimeLimitExceededException tle) {
      // A timeout gives the same empty map as no match and is logged only as a warning; finally
      // still closes the context.
      syslog.warn("retrieve:time limit exceeded.");
      return prop;

    } catch (NamingException e) {
      // Other naming errors, such as a failed bind or an unreachable server, fall through to
      // return the empty map.
      syslog.error("retrieve:" + e, e);
    } finally {
      close(answer, ctx);
    }

    return prop;
  }

  /**
   * Manual check: queries one certificate by owner, issuer and version, then one by issuer and
   * serial number, printing the certificate size in bytes or Not found.
   */
  public static void main(java.lang.String[] args) {
    Retriever r = new Retriever("ldap://ldap.example:389/O=EXAMPLE,c=RU");
    Hashtable prop =
      r.retrieve(
        "CN=Test User, OU=People, O=EXAMPLE, C=RU",
        "CN=X509 Authority,OU=CAs,O=EXAMPLE,C=RU",
        "1234567");
    if (prop.size() != 0) {
      System.out.println(
        "Found :" + ((byte[]) prop.get("usercertificate")).length + " bytes");
    } else {
      System.out.println("Not found");
    }

    // This two-argument call goes to the issuer and serial-number lookup.
    prop = r.retrieve("CN=SKS Authority,OU=CAs,O=EXAMPLE,C=RU", "1");
    if (prop.size() != 0) {
      System.out.println("Found :");
      System.out.println(
        "" + ((byte[]) prop.get("usercertificate")).length + " bytes");
    } else {
      System.out.println("Not found");
    }
    System.exit(0);
  }

  /**
   * Reverse lookup: given issuer and serial number, returns the first matching entry's
   * usercertificate, owner and version; empty on no match, timeout or naming error.
   */
  public Hashtable retrieve(String iss, String snum) {

    syslog.debug("retrieve: <- issuer=" + iss + ", #=" + snum + ":");
    Hashtable prop = new Hashtable();

    Hashtable env = new Hashtable(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, retrievalURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      ctx = new InitialDirContext(env);

      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      int timeout = 5000;
      try {
        timeout = Integer.parseInt(Cfg.getProperty("ldap_timeout", "5")) * 1000;
      } catch (NumberFormatException e) {
      }
      ctls.setTimeLimit(timeout);

      String[] attrIDs =
        { "usercertificate", "owner", "version" };
      ctls.setReturningAttributes(attrIDs);

      // Both arguments are substituted and escaped by JNDI, as in the three-argument retrieve.
      String filter = "(&(issuer={0})(serialNumber={1}))";
      String[] filterArgs = { iss, snum };

      answer = ctx.search("", filter, filterArgs, ctls);
      if (!answer.hasMore())
        return prop;
      SearchResult sr = (SearchResult) answer.next();
      Attributes attrs = sr.getAttributes();

      prop.put("owner", attrs.get("owner").get());
      prop.put("usercertificate", attrs.get("usercertificate").get());
      prop.put("version", attrs.get("version").get());

      ctx.close();
      return prop;

    } catch (TimeLimitExceededException tle) {
      syslog.warn("retrieve:time limit exceeded.");
      return prop;

    } catch (NamingException e) {
      syslog.error("retrieve:" + e, e);
    } finally {
      close(answer, ctx);
    }

    return prop;
  }

  /**
   * The configured ldapURL is followed directly by caDN.1 with no separator added, so ldapURL must
   * end with the slash before the DN.
   */
  public Retriever() {
    retrievalURL =
      Cfg.getProperty("ldapURL") + Cfg.getProperty("caDN.1");
  }

  /**
   * Runs a caller-supplied filter, with {n} placeholders filled from filterArgs, under fromURL or
   * under the configured ldapURL when fromURL is null. It returns every attribute of the first
   * match keyed by attribute id, and uses no instance state.
   */
  public static Hashtable findAll(String fromURL, String filter, String[] filterArgs) {

    String url = fromURL != null ? fromURL :
      Cfg.getProperty("ldapURL", URL);

    Hashtable prop = new Hashtable();

    Hashtable env = new Hashtable(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      ctx = new InitialDirContext(env);

      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      int timeout = 5000;
      try {
        timeout = Integer.parseInt(Cfg.getProperty("ldap_timeout", "5")) * 1000;
      } catch (NumberFormatException e) {
      }
      ctls.setTimeLimit(timeout);

      answer = ctx.search("", filter, filterArgs, ctls);
      if (!answer.hasMore())
        return prop;
      SearchResult sr = (SearchResult) answer.next();
      Attributes attrs = sr.getAttributes();

      // A result may carry no attributes at all; the map then stays empty.
      if (attrs == null) return prop;

      try {
        NamingEnumeration ae = attrs.getAll();
        // For a multi-valued attribute each value overwrites the previous one under the same id,
        // so values a then b leave only b in the map.
        while (ae.hasMore()) {
          Attribute attr = (Attribute) ae.next();
          NamingEnumeration e = attr.getAll();
          while (e.hasMore()) {
            prop.put(attr.getID(), e.next());
          }
        }
      } catch (NamingException ne) {
        // An error while reading attributes is logged and the values collected so far are still
        // returned.
        syslog.error("findAll:" + ne, ne);
        ne.printStackTrace();
      }

      ctx.close();
      return prop;

    } catch (TimeLimitExceededException tle) {
      syslog.warn("findAll:time limit exceeded.");
      return prop;

    } catch (NamingException e) {
      syslog.error("findAll:" + e, e);
      e.printStackTrace();
    } finally {
      close(answer, ctx);
    }

    return prop;
  }


  /**
   * Reads the CA entry named by ca_issuer_, appended to the configured ldapURL, and returns its
   * crlsignature as byte[] and its certificaterevocationlist as a String[] with one element per
   * value.
   */
  public Hashtable getCRL(String ca_issuer_) {

    syslog.debug("getCRL: <- issuer=" + ca_issuer_ + ":");
    Hashtable prop = new Hashtable();

    Hashtable env = new Hashtable(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, Cfg.getProperty("ldapURL", URL) + ca_issuer_);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      ctx = new InitialDirContext(env);

      SearchControls ctls = new SearchControls();
      // OBJECT_SCOPE searches only the entry at the URL itself, so the filter just checks that it
      // is a certificationAuthority entry.
      ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
      int timeout = 5000;
      try {
        timeout = Integer.parseInt(Cfg.getProperty("ldap_timeout", "5")) * 1000;
      } catch (NumberFormatException e) {
      }
      ctls.setTimeLimit(timeout);

      String[] attrIDs =
        { "crlsignature", "certificaterevocationlist" };
      ctls.setReturningAttributes(attrIDs);

      String filter = "(objectClass={0})";
      String[] filterArgs = { "certificationAuthority" };

      answer = ctx.search("", filter, filterArgs, ctls);
      if (!answer.hasMore())
        return prop;
      SearchResult sr = (SearchResult) answer.next();
      Attributes attrs = sr.getAttributes();

      NamingEnumeration ae = attrs.getAll();
      while (ae.hasMore()) {
        Attribute attr = (Attribute) ae.next();

        // A String signature is converted to bytes with the platform default charset, a byte[] is
        // stored as is, and any other type leaves crlsignature absent.
        if (attr.getID().equals("crlsignature")) {
          Object obj = attr.get();
          if (obj instanceof String) {
            syslog.debug("getCRL:crlsig=STRING");
            prop.put("crlsignature", ((String) obj).getBytes());
          }

          if (attr.get() instanceof byte[]) {
            syslog.debug("getCRL:crlsig=ARRAY");
            prop.put("crlsignature", obj);
          }
        }

        if (attr.getID().equals("certificaterevocationlist")) {

          syslog.debug(
            "getCRL:Found " + attr.size() + " values.");

          String[] crl = null;
          int i = 0;
          // One slot per value, filled in enumeration order; byte values are decoded with the
          // platform default charset, and a value that is neither String nor byte[] leaves its
          // slot null.
          crl = new String[attr.size()];

          for (NamingEnumeration e = attr.getAll(); e.hasMore(); i++) {
            Object obj = e.next();
            if (obj instanceof String) {
              crl[i] = (String) obj;
              syslog.debug("getCRL:crl=STRING:" + crl[i]);
            }

            if (obj instanceof byte[]) {
              crl[i] = new String((byte[]) obj);
              syslog.debug("getCRL:crl=ARRAY:" + crl[i]);
            }
          }

          prop.put("certificaterevocationlist", crl);
        }

      }

      ctx.close();
      return prop;

    } catch (TimeLimitExceededException tle) {
      syslog.warn("getCRL:time limit exceeded.");
      return prop;

    } catch (NamingException e) {
      // Any other naming failure is logged at fatal level and returns the empty map, which callers
      // cannot tell apart from an entry without CRL attributes.
      syslog.fatal("getCRL: SECURITY ALERT !!!:Can't get CRL: " + e, e);
      return prop;
    } finally {
      close(answer, ctx);
    }


  }
  /**
   * Closes the search enumeration, then the context; either may be null. Each lookup calls it on
   * every return, found or not, so that none leaves its LDAP connection open.
   */
  private static void close(NamingEnumeration answer, DirContext ctx) {
    try {
      if (answer != null)
        answer.close();
    } catch (NamingException e) {
    }
    try {
      if (ctx != null)
        ctx.close();
    } catch (NamingException e) {
    }
  }

  /**
   * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError; here it
   * serves only to name the logger.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

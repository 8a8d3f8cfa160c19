package stubs.sks;

import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the SKS key tools: makes the key containers that {@link IDUP} (the stand-in of the
 * native library libappmod) opens, and the CA's signed CRL for the directory stand-in.
 * <pre>
 * KeyTool &lt;CAD&gt; &lt;pin&gt; &lt;password&gt; &lt;signer&gt; &lt;version&gt; &lt;issuer&gt;
 *     makes a new EC key in directory CAD (sks.key) and trusts its own public key (signers)
 * KeyTool -trust &lt;CAD&gt; &lt;otherCAD&gt;
 *     adds the public key of the container otherCAD to those that CAD trusts
 * KeyTool -crl &lt;CAD&gt; &lt;pin&gt; &lt;password&gt; &lt;ldif&gt; [&lt;owner&gt; &lt;version&gt;]...
 *     writes to ldif the CA entry (DN = the signer of CAD) with the certificaterevocationlist
 *     values "&lt;len&gt; &lt;owner&gt; &lt;version&gt;" and their crlsignature made with CAD's key
 * </pre>
 */
public class KeyTool
{
    public static void main(String[] a) throws Exception
    {
        if (a.length == 6 && !a[0].startsWith("-"))
            create(new File(a[0]), a[1], a[2], a[3], Integer.parseInt(a[4]), a[5]);
        else if (a.length == 3 && a[0].equals("-trust"))
            trust(new File(a[1]), new File(a[2]));
        else if (a.length >= 5 && a.length % 2 == 1 && a[0].equals("-crl"))
        {
            List<String> crl = new ArrayList<String>();
            for (int i = 5; i < a.length; i += 2)
                crl.add(a[i].length() + " " + a[i] + " " + a[i + 1]);
            crl(new File(a[1]), a[2], a[3], new File(a[4]), crl);
        }
        else
        {
            System.err.println("usage: KeyTool <CAD> <pin> <password> <signer> <version> <issuer>\n"
                + "       KeyTool -trust <CAD> <otherCAD>\n"
                + "       KeyTool -crl <CAD> <pin> <password> <ldif> [<owner> <version>]...");
            System.exit(2);
        }
    }

    public static void create(File cad, String pin, String passwd, String signer, int version,
                              String issuer) throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        SecureRandom rnd = new SecureRandom();
        byte[] salt = new byte[16], iv = new byte[12];
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, IDUP.wrapKey(salt, pin, passwd), new GCMParameterSpec(128, iv));
        Base64.Encoder b64 = Base64.getEncoder();
        Properties p = new Properties();
        p.setProperty("signer", signer);
        p.setProperty("version", "" + version);
        p.setProperty("issuer", issuer);
        p.setProperty("public", b64.encodeToString(kp.getPublic().getEncoded()));
        p.setProperty("salt", b64.encodeToString(salt));
        p.setProperty("iv", b64.encodeToString(iv));
        p.setProperty("private", b64.encodeToString(c.doFinal(kp.getPrivate().getEncoded())));
        cad.mkdirs();
        store(p, new File(cad, "sks.key"));
        trust(cad, cad);
    }

    public static void trust(File cad, File other) throws IOException
    {
        Properties key = IDUP.load(new File(other, "sks.key"));
        File f = new File(cad, "signers");
        Properties p = f.exists() ? IDUP.load(f) : new Properties();
        p.setProperty(key.getProperty("version") + " " + key.getProperty("signer"),
                      key.getProperty("public"));
        store(p, f);
    }

    /** The signed data is the values joined as SKSCRL and CRLRetriever join them. */
    public static void crl(File cad, String pin, String passwd, File ldif, List<String> crl)
        throws Exception
    {
        IDUP.Session s = IDUP.open(cad, pin, passwd);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String v : crl)
            data.write(v.getBytes());
        Entry e = new Entry(s.signer);
        e.addAttribute("objectClass", "top", "certificationAuthority");
        if (!crl.isEmpty())
            e.addAttribute("certificaterevocationlist", crl.toArray(new String[0]));
        e.addAttribute("crlsignature",
                       new String(IDUP.sign(s, data.toByteArray()), StandardCharsets.UTF_8));
        Files.write(ldif.toPath(), e.toLDIFString().getBytes(StandardCharsets.UTF_8));
    }

    private static void store(Properties p, File f) throws IOException
    {
        try (OutputStream out = new FileOutputStream(f))
        {
            p.store(out, "SKS stand-in");
        }
    }
}

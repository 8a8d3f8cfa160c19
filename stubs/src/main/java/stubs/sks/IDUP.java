package stubs.sks;

import com.taltavia.gss.IDUPHandle;
import com.taltavia.gss.Opaque;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SKS native library libappmod, its working half: stubs/src/main/c/appmod.c
 * hands each native of com.taltavia.gss.SKSLib to the static method of the same name here.
 * <p>
 * A key container is a directory (sksCAD) made by {@link KeyTool}: file sks.key holds the
 * signer's name, key version, issuer, EC public key and the private key encrypted under the PIN
 * and password; file signers maps "&lt;version&gt; &lt;signer&gt;" to the public keys this
 * container trusts. A signature is the text "&lt;version&gt; &lt;signTime&gt; &lt;base64
 * SHA256withECDSA&gt; &lt;signer&gt;", the ECDSA signature covering "&lt;version&gt;
 * &lt;signTime&gt; &lt;signer&gt;\n" and the data. signTime is in seconds; unless told to ignore
 * it, verify refuses a signature older than the environment variable IDUP_SIGN_TIME (seconds),
 * when set. 0 is success; 1 no session, 2 the container can't be opened, 3 a malformed
 * signature, 4 an unknown signer, 5 a wrong signature, 6 a signature too old.
 */
public class IDUP
{
    static final String ALG = "SHA256withECDSA";

    /** An open container: hSKS is its place in sessions plus one. */
    public static class Session
    {
        File cad;
        String signer, issuer;
        int version;
        PrivateKey key;
    }

    private static final List<Session> sessions = new ArrayList<Session>();

    public static synchronized int init0(IDUPHandle h)
    {
        try
        {
            Session s = open(new File(h.CAD), h.pin, h.passwd);
            sessions.add(s);
            h.hEnv = 1;
            h.hSKS = sessions.size();
            h.issuer = s.issuer;
            return 0;
        }
        catch (Exception e)
        {
            System.err.println("SKS init0: " + e);
            return 2;
        }
    }

    public static synchronized int terminate0(IDUPHandle h)
    {
        if (session(h) == null)
            return 1;
        sessions.set(h.hSKS - 1, null);
        return 0;
    }

    public static int initSign0(IDUPHandle h)
    {
        return session(h) == null ? 1 : 0;
    }

    public static int initVerify0(IDUPHandle h)
    {
        return session(h) == null ? 1 : 0;
    }

    public static int sign0(IDUPHandle h, byte[] in, Opaque op)
    {
        Session s = session(h);
        if (s == null)
            return 1;
        try
        {
            op.value = sign(s, in);
            return 0;
        }
        catch (GeneralSecurityException e)
        {
            System.err.println("SKS sign0: " + e);
            return 2;
        }
    }

    public static int verify0(IDUPHandle h, byte[] data, byte[] sig, boolean ignoreSignTime)
    {
        Session s = session(h);
        if (s == null)
            return 1;
        String[] t = new String(sig, StandardCharsets.UTF_8).split(" ", 4);
        try
        {
            int version = Integer.parseInt(t[0]);
            long time = Long.parseLong(t[1]);
            String pub = load(new File(s.cad, "signers")).getProperty(version + " " + t[3]);
            if (pub == null)
                return 4;
            Signature v = Signature.getInstance(ALG);
            v.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(pub))));
            v.update((version + " " + time + " " + t[3] + "\n").getBytes(StandardCharsets.UTF_8));
            v.update(data);
            if (!v.verify(Base64.getDecoder().decode(t[2])))
                return 5;
            String max = System.getenv("IDUP_SIGN_TIME");
            if (!ignoreSignTime && max != null
                && time < System.currentTimeMillis() / 1000 - Long.parseLong(max))
                return 6;
            h.signer = t[3];
            h.version = version;
            h.signTime = time;
            return 0;
        }
        catch (RuntimeException | GeneralSecurityException | IOException e)
        {
            System.err.println("SKS verify0: " + e);
            return 3;
        }
    }

    private static synchronized Session session(IDUPHandle h)
    {
        return h.hSKS < 1 || h.hSKS > sessions.size() ? null : sessions.get(h.hSKS - 1);
    }

    /** Opens the container in directory cad; a wrong PIN or password fails the decryption. */
    public static Session open(File cad, String pin, String passwd)
        throws IOException, GeneralSecurityException
    {
        Properties p = load(new File(cad, "sks.key"));
        Base64.Decoder b64 = Base64.getDecoder();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, wrapKey(b64.decode(p.getProperty("salt")), pin, passwd),
               new GCMParameterSpec(128, b64.decode(p.getProperty("iv"))));
        Session s = new Session();
        s.cad = cad;
        s.signer = p.getProperty("signer");
        s.issuer = p.getProperty("issuer");
        s.version = Integer.parseInt(p.getProperty("version"));
        s.key = KeyFactory.getInstance("EC").generatePrivate(
            new PKCS8EncodedKeySpec(c.doFinal(b64.decode(p.getProperty("private")))));
        return s;
    }

    public static byte[] sign(Session s, byte[] data) throws GeneralSecurityException
    {
        String head = s.version + " " + System.currentTimeMillis() / 1000;
        Signature sg = Signature.getInstance(ALG);
        sg.initSign(s.key);
        sg.update((head + " " + s.signer + "\n").getBytes(StandardCharsets.UTF_8));
        sg.update(data);
        return (head + " " + Base64.getEncoder().encodeToString(sg.sign()) + " " + s.signer)
            .getBytes(StandardCharsets.UTF_8);
    }

    /** The AES key that protects a private key, from the PIN and password. */
    static SecretKeySpec wrapKey(byte[] salt, String pin, String passwd)
        throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec((pin + "\n" + passwd).toCharArray(), salt, 65536, 256);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
            .getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    static Properties load(File f) throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f))
        {
            p.load(in);
        }
        return p;
    }
}

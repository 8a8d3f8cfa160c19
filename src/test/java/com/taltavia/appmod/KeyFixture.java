package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The keys the settings name, made once per test run with keytool (as the README does): the
 * module's key at jks.store alias ftc_0000000000_x, which also serves as TLS key and trust store
 * and trusts the client's certificate; client.jks holds the client's key and trusts the module's.
 */
public class KeyFixture {
  public static final String PASS = "changeit";
  private static File dir;

  public static synchronized File dir() throws Exception {
    if (dir == null) {
      File d = Files.createTempDirectory("appmod-keys").toFile();
      d.deleteOnExit();
      keytool(d, "-genkeypair", "-keyalg", "RSA", "-alias", "ftc_0000000000_x",
          "-dname", "CN=AppMod,O=Example", "-keystore", "jks.store");
      keytool(d, "-genkeypair", "-keyalg", "RSA", "-alias", "client",
          "-dname", "CN=Client,O=Example", "-keystore", "client.jks");
      keytool(d, "-exportcert", "-alias", "ftc_0000000000_x", "-keystore", "jks.store", "-file", "appmod.cer");
      keytool(d, "-exportcert", "-alias", "client", "-keystore", "client.jks", "-file", "client.cer");
      keytool(d, "-importcert", "-noprompt", "-alias", "client", "-keystore", "jks.store", "-file", "client.cer");
      keytool(d, "-importcert", "-noprompt", "-alias", "appmod", "-keystore", "client.jks", "-file", "appmod.cer");
      for (File f : d.listFiles())
        f.deleteOnExit();
      dir = d;
    }
    return dir;
  }

  /** The key settings, as the sample appmod.properties names them, pointing at dir(). */
  public static Properties settings() throws Exception {
    String d = dir().getPath() + File.separator;
    Properties p = new Properties();
    p.setProperty("jksCAD", dir().getPath());
    p.setProperty("jksPassword", PASS);
    p.setProperty("jksPin", PASS);
    p.setProperty("sslKeyStore", d + "jks.store");
    p.setProperty("sslKeyStorePassword", PASS);
    p.setProperty("sslTrustStore", d + "jks.store");
    p.setProperty("sslTrustStorePassword", PASS);
    p.setProperty("keyStoreFileName", d + "client.jks");
    p.setProperty("keyStorePassword", PASS);
    p.setProperty("keyAlias", "client");
    p.setProperty("keyPwd", PASS);
    return p;
  }

  /** Puts settings() into this JVM's Cfg. */
  public static void apply() throws Exception {
    Properties p = settings();
    for (String k : p.stringPropertyNames())
      Cfg.setProperty(k, p.getProperty(k));
  }

  private static void keytool(File d, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
    cmd.addAll(Arrays.asList(args));
    cmd.addAll(Arrays.asList("-storetype", "JKS", "-storepass", PASS));
    if (args[0].equals("-genkeypair"))
      cmd.addAll(Arrays.asList("-keypass", PASS, "-validity", "3650"));
    Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0)
      throw new IllegalStateException("keytool " + cmd + ": " + out);
  }
}

package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * One of the module's programs (a main class) run as a child JVM on this test run's class path,
 * in a temporary working directory holding a copy of dtd/ and the given settings as
 * appmod.properties; its output goes to out.log there.
 */
public class ModuleProcess {
  public final File dir;
  public final Process process;

  /** The sample appmod.properties, with the test keys and the database stand-in. */
  public static Properties settings() throws Exception {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream("appmod.properties")) {
      p.load(in);
    }
    p.putAll(KeyFixture.settings());
    DbStandIn.start();
    for (String k : new String[] {"dbURL", "dbUser", "dbPassword", "appURL", "appUser", "appPassword"})
      p.setProperty(k, Cfg.getProperty(k));
    return p;
  }

  public ModuleProcess(Properties settings, String stdin, String... javaArgs) throws Exception {
    dir = Files.createTempDirectory("appmod-run").toFile();
    File dtd = new File(dir, "dtd");
    dtd.mkdir();
    for (File f : new File("dtd").listFiles())
      Files.copy(f.toPath(), new File(dtd, f.getName()).toPath());
    try (FileOutputStream out = new FileOutputStream(new File(dir, "appmod.properties"))) {
      settings.store(out, null);
    }
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "--add-exports=java.base/sun.security.provider=ALL-UNNAMED",
        "--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
        "-cp", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(javaArgs));
    process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "out.log")).start();
    if (stdin != null)
      process.getOutputStream().write(stdin.getBytes());
    process.getOutputStream().close();
  }

  /** The program's output so far. */
  public String log() throws IOException {
    return new String(Files.readAllBytes(new File(dir, "out.log").toPath()));
  }

  /** Waits until something listens on port; fails after 30 s, or when the program ends. */
  public void awaitPort(int port) throws Exception {
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        if (!process.isAlive())
          throw new IllegalStateException("ended with " + process.exitValue() + ":\n" + log());
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("port " + port + " not open:\n" + log());
  }

  /** Ends the program and removes its directory. */
  public void stop() throws Exception {
    process.destroy();
    process.waitFor();
    delete(dir);
  }

  private static void delete(File f) {
    File[] files = f.listFiles();
    if (files != null)
      for (File g : files)
        delete(g);
    f.delete();
  }

  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}

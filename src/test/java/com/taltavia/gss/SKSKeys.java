package com.taltavia.gss;

import com.taltavia.tools.Cfg;

import java.io.File;
import java.nio.file.Files;

import stubs.sks.KeyTool;

/**
 * The module's SKS key for all tests: SKSLib opens one session per process, with the first
 * handle's container, so every test of the run signs with this key. Sets sksCAD, sksPin and
 * sksPassword.
 */
public class SKSKeys {

    public static final String PIN = "1234", PASSWORD = "secret";
    public static final String SIGNER = "CN=Module,O=EXAMPLE,C=RU";
    public static final String ISSUER = "CN=SKSCA,OU=CAs,O=EXAMPLE,C=RU";
    public static final int VERSION = 3;
    public static final File CAD;

    static {
        try {
            CAD = Files.createTempDirectory("sks").toFile();
            KeyTool.create(CAD, PIN, PASSWORD, SIGNER, VERSION, ISSUER);
            CAD.deleteOnExit();
            for (File f : CAD.listFiles())
                f.deleteOnExit();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        Cfg.setProperty("sksCAD", CAD.getPath());
        Cfg.setProperty("sksPin", PIN);
        Cfg.setProperty("sksPassword", PASSWORD);
    }

    /** A handle as SKSFactory fills it, on the module's container. */
    public static IDUPHandle handle() {
        IDUPHandle h = new IDUPHandle();
        h.CAD = CAD.getPath();
        h.pin = PIN;
        h.passwd = PASSWORD;
        return h;
    }
}

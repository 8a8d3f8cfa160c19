/*
 * Signs with the "SKS" Signature of the provider registered in provider(), using the key from
 * SKSKeys, and verifies the result. The same IDUPHandle type acts as the private key for signing
 * and as the public key for verifying. Verification fills in the signer, version and issuer on the
 * handle passed to initVerify.
 */
package com.taltavia.gss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

import org.junit.BeforeClass;
import org.junit.Test;

public class SKSSignatureTest {

    @BeforeClass
    public static void provider() {
        // Registers, once for the class, the provider that getInstance asks for by name.
        Security.addProvider(new Ftc());
    }

    static byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SKS", "FTC");
        s.initSign((PrivateKey) SKSKeys.handle());
        s.update(data);
        return s.sign();
    }

    @Test
    public void verifiesItsSignatureAndNamesTheSigner() throws Exception {
        byte[] data = "<doc>pay 100</doc>".getBytes();
        IDUPHandle h = SKSKeys.handle();
        Signature v = Signature.getInstance("SKS", "FTC");
        v.initVerify(h);
        v.update(data);
        assertTrue(v.verify(sign(data)));
        assertEquals(SKSKeys.SIGNER, h.signer);
        assertEquals(SKSKeys.VERSION, h.version);
        assertEquals(SKSKeys.ISSUER, h.issuer);
    }

    @Test(expected = SignatureException.class)
    public void refusesTamperedData() throws Exception {
        byte[] sig = sign("<doc>pay 100</doc>".getBytes());
        Signature v = Signature.getInstance("SKS", "FTC");
        v.initVerify(SKSKeys.handle());
        v.update("<doc>pay 900</doc>".getBytes());
        // A failed check throws SignatureException here instead of returning false.
        v.verify(sig);
    }
}

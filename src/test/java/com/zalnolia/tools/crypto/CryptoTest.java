package com.zalnolia.tools.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CryptoTest {

    private static byte[] fill(int n, int b) {
        byte[] a = new byte[n];
        Arrays.fill(a, (byte) b);
        return a;
    }

    @Test
    public void aesRoundTrip() throws Exception {
        byte[] key = fill(32, 7);
        byte[] iv = fill(16, 9);
        byte[] data = "k=v&name=测试".getBytes("UTF-8");
        byte[] enc = AESCipher.encrypt(data, key, iv);
        assertEquals(16, enc.length);
        assertArrayEquals(data, AESCipher.decrypt(enc, key, iv));

        String text = AESCipher.encrypt("clientrandom=abc 中文", key, iv);
        assertEquals(Base64.encode(AESCipher.encrypt("clientrandom=abc 中文".getBytes("UTF-8"), key, iv)), text);
        assertEquals("clientrandom=abc 中文", AESCipher.decrypt(text, key, iv));
        assertEquals(null, AESCipher.encrypt((String) null, key, iv));
    }

    @Test
    public void hmacSha1Rfc2202() throws Exception {
        // RFC 2202 test case 2
        byte[] mac = HMac.encryptHMAC("what do ya want for nothing?".getBytes("US-ASCII"),
                "Jefe".getBytes("US-ASCII"), "HmacSHA1");
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", HMac.byteArrayToHexString(mac));
        assertEquals(Base64.encode(mac), HMac.encryptHMAC("what do ya want for nothing?",
                "Jefe".getBytes("US-ASCII"), "HmacSHA1"));
    }

    @Test
    public void prfTls10() throws Exception {
        // TLS 1.0 PRF vector: secret 48 x 0xab, label "PRF Testvector", seed 64 x 0xcd
        byte[] out = HMac.PRF(fill(48, 0xab), "PRF Testvector".getBytes("US-ASCII"), fill(64, 0xcd), 48);
        assertEquals("d3d4d1e349b5d515044666d51de32bab258cb521b6b053463e354832fd976754"
                + "443bcf9a296519bc289abcbc1187e4eb", HMac.byteArrayToHexString(out));

        byte[] seed = fill(64, 1);
        byte[] a = HMac.PRF(fill(48, 2), HMac.TLS_MD_MASTER_SECRET_CONST(), seed, 136);
        assertEquals(136, a.length);
        assertArrayEquals(a, HMac.PRF(fill(48, 2), HMac.TLS_MD_MASTER_SECRET_CONST(), seed, 136));
        assertFalse(Arrays.equals(a, HMac.PRF(fill(48, 2), HMac.TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST(), seed, 136)));
    }
}

package com.zalnolia.tools.crypto;

import android.app.Activity;

import com.zalnolia.tools.utils.Utils;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/** RSA helpers: the client key pair (two-way authentication), encryption and certificates. */
public class RSACipher {

    public RSACipher() {
    }

    /**
     * Generates a 2048-bit key pair (seed mixed into the random source) and saves the private
     * files "pk.dat" and "sk.dat" as the String "modulus@exponent" (decimal).
     */
    public void genKeys(Activity activity, String seed) throws Exception {
        SecureRandom random = new SecureRandom();
        // Drawing bytes first makes the generator seed itself, so setSeed then adds to that state
        // instead of replacing it. On some providers, a seed set before first use would make the
        // keys follow from it alone.
        random.nextBytes(new byte[20]);
        random.setSeed(seed.getBytes("UTF-8"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pk = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey sk = (RSAPrivateKey) pair.getPrivate();
        // Written as decimal "modulus@exponent", for example "...@65537". getPublicKey and
        // getPrivateKey take the two parts back as strings.
        Utils.saveFile(activity, pk.getModulus() + "@" + pk.getPublicExponent(), "pk.dat");
        Utils.saveFile(activity, sk.getModulus() + "@" + sk.getPrivateExponent(), "sk.dat");
    }

    /**
     * Both arguments are decimal strings. A non-number throws NumberFormatException.
     */
    public PublicKey getPublicKey(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(exponent)));
    }

    public PrivateKey getPrivateKey(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(new BigInteger(modulus), new BigInteger(exponent)));
    }

    public static byte[] doEncrypt(byte[] data, RSAPublicKey key, String transformation)
            throws Exception {
        // The transformation decides the padding. With "RSA/ECB/PKCS1Padding" and a 2048-bit key,
        // data holds at most 256 - 11 = 245 bytes.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /** Reads an X.509 certificate (DER or PEM) and closes the stream. */
    public static X509Certificate getCertificate(InputStream in) throws Exception {
        try {
            // Only the first certificate in the stream is read. The stream is closed even when
            // parsing fails.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    /** True when the certificate's signature verifies with the issuer's public key. */
    public static boolean verifySign(X509Certificate cert, PublicKey issuerKey) {
        try {
            cert.verify(issuerKey);
            return true;
        } catch (Exception e) {
            Utils.printException(e);
            return false;
        }
    }
}

package com.zalnolia.tools.crypto;

/**
 * Byte values of the handshake (ClientHello) shared by client and server: message types, indexed
 * by {@link htIndex}, and the two offered cipher suites. Messages are framed as
 * [type:1][length:4 BE][body].
 */
public final class Constant {

    /** Positions in {@link #HandshakeType}. */
    public enum htIndex {
        /**
         * The order must match HandshakeType: finished.ordinal() is 7, which gives 20.
         */
        client_hello, server_hello, certificate, server_key_exchange, certificate_request,
        certificate_verify, client_key_exchange, finished, ChangeCipherSpec, InitContent
    }

    /** TLS handshake numbers; ChangeCipherSpec and InitContent (first page) are own values. */
    public static final byte[] HandshakeType = { 1, 2, 11, 12, 13, 15, 16, 20, 21, 22 };

    public static final byte[] TLS_RSA_WITH_AES_256_CBC_SHA = { 0x00, 0x35 };

    /** No standard suite exists; taken from the private-use range 0xFFxx. */
    public static final byte[] TLS_RSA_WITH_AES_256_CBC_MD5 = { (byte) 0xFF, 0x35 };

    private Constant() {
    }
}

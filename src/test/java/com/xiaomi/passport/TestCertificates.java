/*
 * Builds self-signed X.509 certificates for tests as raw DER bytes. certificate() nests encoded
 * fields with der(), signs the to-be-signed part with the pair's private key using SHA256withRSA,
 * then wraps that part with the algorithm and the signature. rsaKeyPair() supplies the keys, and
 * the three time constants give the validity bounds, so a test can vary only the validity window
 * of a certificate.
 */
package com.xiaomi.passport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Self-signed X.509 (v1) certificates, DER-encoded by hand: the JDK has no public builder.
 */
public class TestCertificates {
    /**
     * Validity bounds as UTCTime text (two-digit year, then month, day, hour, minute and second,
     * ending in Z), used unchanged as the content of the time fields.
     */
    public static final String LONG_AGO = "000101000000Z";
    public static final String PAST = "010101000000Z";
    public static final String FUTURE = "491231235959Z";

    public static KeyPair rsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 1024-bit pair, so callers that need several certificates of one
        // key keep the pair rather than calling again.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A certificate of the key pair valid between two UTCTime values. */
    public static byte[] certificate(KeyPair keys, String notBefore, String notAfter) throws GeneralSecurityException {
        byte[] sha256WithRsa = der(0x30, der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 11}), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}), der(0x0c, ascii("test")))));
        // The version field is left out, so a reader takes the certificate as version 1. The
        // serial number is 1, issuer and subject are the same name, and the key is the JDK's X.509
        // encoding of the public key.
        byte[] tbs = der(0x30, der(0x02, new byte[]{1}), sha256WithRsa, name,
                der(0x30, der(0x17, ascii(notBefore)), der(0x17, ascii(notAfter))), name, keys.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        // The signature is a bit string whose first content byte, 0, is the count of unused bits.
        return der(0x30, tbs, sha256WithRsa, der(0x03, new byte[]{0}, signer.sign()));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        // Short form for up to 127 bytes, 0x81 plus one byte for 128 to 255, and 0x82 plus two
        // bytes above that. For example, a 300-byte body gives 0x82, 0x01, 0x2C; write(int) keeps
        // only the low eight bits.
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n > 255) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n > 127) {
            out.write(0x81);
        }
        out.write(n);
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }
}

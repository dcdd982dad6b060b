/*
 * Round-trips PassportEnvEncryptUtils.encrypt. A fresh key's certificate is installed as the
 * public key, and then each layer is undone by hand. RSA decrypts the URL-safe Base64 key, and the
 * result is itself URL-safe Base64 of the AES key. The content is standard Base64, with a 16-byte
 * IV in front of the CBC ciphertext, and it decrypts to the values joined with colons.
 */
package com.xiaomi.passport.utils;

import static org.junit.Assert.assertEquals;

import com.xiaomi.passport.TestCertificates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PassportEnvEncryptUtilsTest {

    @Test
    public void wrappedKeyUnwrapsAndDecryptsTheJoinedEnvs() throws Exception {
        KeyPair keys = TestCertificates.rsaKeyPair();
        byte[] cert = TestCertificates.certificate(keys, TestCertificates.PAST, TestCertificates.FUTURE);
        // A PEM block: MIME Base64 breaks the DER into lines of at most 76 characters between the
        // BEGIN and END markers.
        PassportEnvEncryptUtils.setRsaPublicKeyForTest("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(cert) + "\n-----END CERTIFICATE-----\n");

        PassportEnvEncryptUtils.EncryptResult result = PassportEnvEncryptUtils.encrypt(new String[]{"imei", "mac", "sn"});

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] aesKey = Base64.getUrlDecoder().decode(rsa.doFinal(Base64.getUrlDecoder().decode(result.encryptedKey)));
        byte[] content = Base64.getDecoder().decode(result.content);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(content, 0, 16));
        assertEquals("imei:mac:sn", new String(aes.doFinal(content, 16, content.length - 16), StandardCharsets.UTF_8));
    }
}

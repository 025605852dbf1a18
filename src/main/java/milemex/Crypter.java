/*
 * Turns a string into Base64 text and back with AES in GCM mode, using the one key made in the
 * constructor. encrypt puts a fresh random 12-byte IV in front of the cipher text and its 128-bit
 * tag, and decrypt reads the IV back from those first 12 bytes.
 */
package milemex;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in a config (the *passwordc keys) and the connection info stored in
 * the maintainer database. AES/GCM with a random IV in front of the cipher text, all in Base64.
 */
public class Crypter {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IVLEN = 12, TAGBITS = 128;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public Crypter() {
        try {
            // The key is the first 16 bytes of the SHA-256 digest of a fixed string, so every
            // instance in every run has the same AES-128 key.
            byte[] k = MessageDigest.getInstance("SHA-256").digest("MileMex".getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(k, 0, 16, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String encrypt(String s) {
        try {
            byte[] iv = new byte[IVLEN];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAGBITS, iv));
            byte[] ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
            // A 6-byte text gives 22 bytes of cipher text with tag, 34 with the IV in front, and
            // 48 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IVLEN + ct.length).put(iv).put(ct).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String decrypt(String s) {
        try {
            byte[] b = Base64.getDecoder().decode(s);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAGBITS, b, 0, IVLEN));
            return new String(c.doFinal(b, IVLEN, b.length - IVLEN), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            // Bad Base64, fewer than 12 bytes or a tag that does not match all end as this one
            // exception.
            throw new IllegalArgumentException("Can't decrypt the encrypted password", ex);
        }
    }
}

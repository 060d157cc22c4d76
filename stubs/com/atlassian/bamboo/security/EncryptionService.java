/* Stand-in for Bamboo's com.atlassian.bamboo.security.EncryptionService: encrypts secrets with AES (GCM, a key per instance). */
package com.atlassian.bamboo.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public class EncryptionService {
    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;

    public EncryptionService() {
        // The key is random and held only in memory, so a value encrypted by one instance can't be
        // decrypted by another or after a restart, unlike Bamboo, whose stored secrets stay
        // readable across restarts.
        byte[] keyBytes = new byte[16];
        random.nextBytes(keyBytes);
        key = new SecretKeySpec(keyBytes, "AES");
    }

    /* Base64 of a random IV followed by the cipher text. */
    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Cannot encrypt", e);
        }
    }

    /* Throws EncryptionException for anything this instance did not encrypt (e.g. plain text). */
    public String decrypt(String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (RuntimeException | GeneralSecurityException e) {
            throw new EncryptionException("Not an encrypted value", e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}

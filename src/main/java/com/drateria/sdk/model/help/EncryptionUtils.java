package com.drateria.sdk.model.help;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionUtils {

    /**
     * SHA-1 of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String toSHA1(String text) throws NoSuchAlgorithmException {
        // SHA-1 gives 20 bytes, so the result is always 40 hex characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        return BytesHelper.toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A new random key for the named algorithm (a JCA name such as "HmacSHA1").
     */
    public static SecretKey generateSecretKey(String algorithm) throws NoSuchAlgorithmException {
        // With no init call the provider picks the key size. An unknown name throws
        // NoSuchAlgorithmException.
        return KeyGenerator.getInstance(algorithm).generateKey();
    }
}

package com.albedor.liveeventapp.android.feature.web_app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the secrets kept in the config: Base64 of a 16-byte IV followed by the AES-128-CBC
 * (PKCS#5 padded) cipher text of the UTF-8 text, under the app's key.
 */
public class EncryptionHelper {
    private static final byte[] KEY = "lea-app-cfg-key1".getBytes(StandardCharsets.UTF_8);

    public String decryptString(String encrypted) {
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The secret cannot be decrypted", e);
        }
    }
}

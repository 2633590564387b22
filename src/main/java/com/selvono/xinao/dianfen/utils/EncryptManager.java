package com.selvono.xinao.dianfen.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the key and the offset (IV) given to its builder, both 16
 * characters; encrypt() gives Base64 text.
 */
public class EncryptManager {

    private final String key;
    private final String offset;

    private EncryptManager(Builder builder) {
        this.key = builder.key;
        this.offset = builder.offset;
    }

    /**
     * The Base64 text of the encrypted UTF-8 bytes, or null when the key or offset is unusable.
     */
    public String encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(offset.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class Builder {
        private String key;
        private String offset;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder offset(String offset) {
            this.offset = offset;
            return this;
        }

        public EncryptManager build() {
            return new EncryptManager(this);
        }
    }
}

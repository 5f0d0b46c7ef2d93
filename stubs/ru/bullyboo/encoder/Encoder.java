// Stand-in for ru.bullyboo.encoder's Encoder (no registry serves the library), written from
// MainActivity's call: BuilderAES() with message(byte[]), method(...), key(hex String),
// keySize(...) and encrypt(), which returns the ciphertext in Base64 (JCE AES, no padding added).
package ru.bullyboo.encoder;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.bullyboo.encoder.methods.AES;

public class Encoder {

    public static BuilderAES BuilderAES() {
        return new BuilderAES();
    }

    public static class BuilderAES {
        private byte[] message;
        private AES.Method method;
        private String key;
        private AES.Key keySize;

        public BuilderAES message(byte[] message) {
            this.message = message;
            return this;
        }

        public BuilderAES method(AES.Method method) {
            this.method = method;
            return this;
        }

        /** @param key the key as hex digits (32 of them for {@link AES.Key#SIZE_128}) */
        public BuilderAES key(String key) {
            this.key = key;
            return this;
        }

        public BuilderAES keySize(AES.Key keySize) {
            this.keySize = keySize;
            return this;
        }

        public String encrypt() {
            byte[] keyBytes = new byte[keySize.getBits() / 8];
            if (key.length() != keyBytes.length * 2) {
                throw new IllegalArgumentException("key must be " + keyBytes.length * 2 + " hex digits");
            }
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            }
            try {
                Cipher cipher = Cipher.getInstance(method.getTransformation());
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
                return Base64.encodeToString(cipher.doFinal(message), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException("AES encryption failed", e);
            }
        }
    }
}

/*
 * Stand-in for the se.simbio.encryption library, which no registry here serves: AES through
 * javax.crypto, with the key made from key and salt, and the result in Base64. null on failure.
 */
package se.simbio.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private Encryption(SecretKeySpec key, IvParameterSpec iv) {
        this.key = key;
        this.iv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((key + salt).getBytes(StandardCharsets.UTF_8));
            return new Encryption(new SecretKeySpec(hash, "AES"), new IvParameterSpec(iv));
        } catch (Exception e) {
            return null;
        }
    }

    public String encryptOrNull(String data) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE)
                    .doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String decryptOrNull(String data) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE)
                    .doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}

package com.lorlarix.vending.licensing;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored policy values with AES under a key derived from the salt, the package name and
 * the device id, so that they can't be read or moved to another app or device.
 */
public class AESObfuscator {
    private final SecretKeySpec key;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        try {
            PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value, tied to the name it is stored under, as base64 of a random IV and the cipher text. */
    public String obfuscate(String original, String name) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on every call makes the same value encrypt differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal((name + "\n" + original).getBytes("UTF-8"));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The original value, or null when obfuscated is missing, damaged or stored under another name. */
    public String unobfuscate(String obfuscated, String name) {
        try {
            byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            String plain = new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
            // For example, plain "lastResponse\n5" with name "lastResponse" gives "5".
            return plain.startsWith(name + "\n") ? plain.substring(name.length() + 1) : null;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Decrypts the channel string with a key and IV derived from the project code, then parses the
 * plaintext as JSON. The same project code always yields the same key and IV. Errors inside
 * readAesFile are printed and returned as null rather than thrown.
 */
package com.im.configManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LVConfigUtil {
    public static  JSONObject  readAesFile(String project_code, String project_channel) {

        try {
            byte[] encrypted = LVConfigHex.decodeHex(project_channel);
            // project_code is the passphrase that key and IV are derived from.
            byte[] decrypted = decryptAes(encrypted, "AES", "AES/CBC/PKCS7Padding", project_code);
            // If decryption fails, decrypted is null, so this constructor throws and the catch
            // returns null.
            String text = new String(decrypted, "UTF-8");
            // Text that is not a JSON object makes this throw, which also ends in null.
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decryptAes(byte[] message, String keyAlgorithm, String transformation, String passphrase) {
        try {
            // first 32 bytes of the SHA-384 digest form the key, the next 16 the IV
            byte[] digest = LVConfigUtil.encryptSha384(passphrase);
            // SHA-384 gives 48 bytes, so both ranges fit exactly, and the 32-byte key means
            // AES-256.
            byte[] keyBytes = Arrays.copyOfRange(digest, 0, 32);
            byte[] ivBytes = Arrays.copyOfRange(digest, 32, 48);

            SecretKey key = LVConfigUtil.getAesKeyB(keyBytes, keyAlgorithm);

            Cipher cipher = Cipher.getInstance(transformation);
            // A wrong passphrase gives a different key and IV, so doFinal throws or returns
            // unusable bytes.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));

            return cipher.doFinal(message);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SecretKey getAesKeyB(byte[] data, String algorithm) {
        return new SecretKeySpec(data, algorithm);
    }

    public static byte[] encryptSha384(String text) {
        return encryptSha(text, "SHA-384");
    }

    public static byte[] encryptSha(String text, String algorithm) {
        try {
            // Uses the platform default charset.
            byte[] bytes = text.getBytes();

            MessageDigest sha = MessageDigest.getInstance(algorithm);

            sha.update(bytes);
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Only reached if the algorithm is missing; copyOfRange in decryptAes then throws, which
        // yields null.
        return null;
    }
}

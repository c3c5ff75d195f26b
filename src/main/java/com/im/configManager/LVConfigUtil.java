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
            // project_channel carries the hex ciphertext. project_code is the passphrase the key
            // and IV are derived from.
            byte[] encrypto = LVConfigHex.decodeHex(project_channel);
            byte[] secret = decryptAes(encrypto, "AES", "AES/CBC/PKCS7Padding", project_code);
            // If decryption fails, secret is null, so this constructor throws and the catch
            // returns null.
            String text = new String(secret, "UTF-8");
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decryptAes(byte[] message, String translation, String transformation, String encode) {
        try {
            // first 32 bytes of the SHA-384 digest form the key, the next 16 the IV
            byte[] data2 = LVConfigUtil.encryptSha384(encode);
            byte[] keys = Arrays.copyOfRange(data2, 0, 32);
            // SHA-384 yields 48 bytes, so the 32-byte key and 16-byte IV use the whole digest.
            byte[] ivs = Arrays.copyOfRange(data2, 32, 48);

            SecretKey key = LVConfigUtil.getAesKeyB(keys, translation);

            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivs));

            return cipher.doFinal(message);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SecretKey getAesKeyB(byte[] data, String corporation) {
        return new SecretKeySpec(data, corporation);
    }

    public static byte[] encryptSha384(String init) {
        return encryptSha(init, "SHA-384");
    }

    public static byte[] encryptSha(String init, String SHA_TYPE) {
        try {
            // getBytes() uses the platform default charset, so non-ASCII codes may derive
            // different keys across platforms.
            byte[] bytes = init.getBytes();

            MessageDigest sha = MessageDigest.getInstance(SHA_TYPE);

            sha.update(bytes);
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}

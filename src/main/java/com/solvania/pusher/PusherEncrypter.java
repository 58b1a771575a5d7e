/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the result as Base64 text.
 * encrypt uses the default-charset bytes of the seed string as the key and its first 16 bytes as
 * the IV. encryptAESWithBase64 then runs encryptAES and encodes its output.
 */
package com.solvania.pusher;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PusherEncrypter {

    /**
     * The seed must encode to 16, 24 or 32 bytes for AES to accept it as a key, and to at least 16
     * bytes for the IV.
     */
    public static String encrypt(String targetString, String seedString) {
        byte[] seed = seedString.getBytes();
        byte[] iv = createIVFromStr(seedString);
        byte[] targetByte = targetString.getBytes();

        return encryptAESWithBase64(seed, iv, targetByte);
    }

    private static String encryptAESWithBase64(byte[] seed, byte[] iv, byte[] msg) {
        return base64Encode(encryptAES(seed, iv, msg));
    }

    /**
     * Any failure in key, IV or cipher setup, or in the final step, is printed and yields null
     * instead of an exception.
     */
    private static byte[] encryptAES(byte[] seed, byte[] iv, byte[] msg) {
        byte[] encrypted = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(seed, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encrypted = cipher.doFinal(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Copies the first 16 bytes; a source that encodes to fewer than 16 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] createIVFromStr(String source) {
        byte[] iv = new byte[16];
        byte[] strBytes = source.getBytes();
        for(int i = 0 ; i < iv.length ; i++){
            iv[i] = strBytes[i];
        }

        return iv;
    }

    /**
     * With DEFAULT the output is wrapped into lines and ends with a newline, and callers receive
     * those characters in the text.
     */
    private static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}

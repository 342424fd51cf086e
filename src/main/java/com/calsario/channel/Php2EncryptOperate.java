/*
 * Turns event values into the Base64 text the log server expects, and back again. encryptStr seals
 * the UTF-8 text with a fresh nonce and puts the nonce in front; deencryptByte splits the nonce
 * off again. Both catch every failure and return null instead of throwing.
 */
package com.calsario.channel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts event values for the log server: AES-GCM under the key shared with the server, a random
 * 12-byte nonce before the cipher text, all Base64 without line breaks.
 */
public class Php2EncryptOperate {

    /**
     * The key is 16 bytes long, which selects AES-128.
     */
    private static final byte[] KEY = "calsario-evt-key".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE_LEN = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encryptStr(String text) {
        try {
            byte[] nonce = new byte[NONCE_LEN];
            // Each call draws a new random nonce, so the same text encrypts to different output
            // each time; GCM must never reuse a nonce under one key.
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, nonce));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 nonce bytes followed by the cipher text and its 16-byte tag. For a
            // 5-byte text that is 12 + 5 + 16 = 33 bytes before Base64.
            byte[] out = new byte[NONCE_LEN + body.length];
            System.arraycopy(nonce, 0, out, 0, NONCE_LEN);
            System.arraycopy(body, 0, out, NONCE_LEN, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.w("Channel_Encrypt", e);
            return null;
        }
    }

    /**
     * @return the plain text, or null when the text is not a value that encryptStr made
     */
    public static String deencryptByte(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are the nonce. The tag check in doFinal fails when any
            // byte has changed, and the catch turns that into null, as it does for null, short or
            // non-Base64 input.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, in, 0, NONCE_LEN));
            return new String(cipher.doFinal(in, NONCE_LEN, in.length - NONCE_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

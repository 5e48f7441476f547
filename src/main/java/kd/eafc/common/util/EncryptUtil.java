/*
 * Gives the lowercase hex MD5 of a string's UTF-8 bytes.
 */
package kd.eafc.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

    /**
     * MD5 摘要, 小写十六进制
     */
    public static String accessMd5(String str) {
        try {
            // String.valueOf turns null into the text null, so a null input hashes those four
            // characters instead of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Reads the device's Settings.Secure ANDROID_ID and, when asked, hashes it with MD5 into a
 * 32-character lower-case hex string.
 */
package cn.zalreria.iprotect.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * The device's ANDROID_ID, or with md5 true its MD5 digest in lower-case hex; null on a
     * device without one.
     */
    public static String deviceID(Context context, boolean md5) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!md5 || id == null) {
            return id;
        }
        try {
            StringBuilder hex = new StringBuilder();
            // getBytes uses the platform default charset, which on Android is UTF-8; an MD5 digest
            // is always 16 bytes, so the result is always 32 hex characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes())) {
                // Formatting a negative byte with %02x yields its unsigned value, so -1 becomes ff
                // and every byte gives exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

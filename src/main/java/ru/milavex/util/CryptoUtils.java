/*
 * Converts strings to and from Base64, and returns null for null input.
 */
package ru.milavex.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class CryptoUtils {

    public static String encodeBase64(String string) {
        // NO_WRAP puts the output on one line. The bytes use the platform default charset, which
        // decodeBase64 reads back as UTF-8.
        return string == null ? null : Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
    }

    public static String decodeBase64(String encoded) {
        String s = null;
        if (encoded != null) {
            try {
                // DEFAULT accepts line breaks in the input. Malformed Base64 makes Base64.decode
                // throw IllegalArgumentException, which is not caught here.
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                s = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

}

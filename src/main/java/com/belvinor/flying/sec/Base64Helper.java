/*
 * Base64 encoding and decoding with NO_WRAP, so encoded text carries no line breaks.
 */
package com.belvinor.flying.sec;

import android.util.Base64;

public class Base64Helper {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.NO_WRAP);
    }
}

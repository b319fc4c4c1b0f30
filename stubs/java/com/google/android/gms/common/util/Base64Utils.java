// Stand-in for Google Play services' Base64Utils (no Google Play services here): a working Base64
// decoder (standard alphabet, padding and line breaks allowed), built on android.util.Base64.
package com.google.android.gms.common.util;

import android.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    /** The bytes encoded in the given Base64 text; null for null. Bad input throws IllegalArgumentException. */
    public static byte[] decode(String encoded) {
        if (encoded == null) return null;
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}

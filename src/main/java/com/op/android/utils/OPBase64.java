/*
 * A static wrapper that passes the string and flags straight to android.util.Base64.decode.
 */
package com.op.android.utils;

import android.util.Base64;

/**
 * Base64 decoding of the gateway's HTML answers, done by the platform's decoder.
 */
class OPBase64 {

    private OPBase64() {
    }

    static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}

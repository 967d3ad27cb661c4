/*
 * Stand-in for the payment SDK's obfuscated spongycastle hex encoder (not served): hands on to
 * bcprov's Hex.
 */
package org.spongycastle.d.a;

import org.bouncycastle.util.encoders.Hex;

public class d {
    /** Hex text to bytes. */
    public static byte[] a(String hex) {
        return Hex.decode(hex);
    }

    /** Bytes to hex text. */
    public static String a(byte[] data) {
        return Hex.toHexString(data);
    }
}

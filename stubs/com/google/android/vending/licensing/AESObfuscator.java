/*
 * Stand-in for the Play licensing library (LVL): nothing is stored, since the stand-in licence server never
 * gives an answer to keep.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

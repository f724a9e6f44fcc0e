/*
 * Stand-in for the Play licensing library (LVL): the type of the obfuscator a policy keeps its answers with.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}

/*
 * Provides a pass-through string call: decode returns its argument unchanged, so callers get the
 * literal text.
 */
package com.dorbefen.tslocationmanager;

public class Application {

    /**
     * The library keeps its strings hidden behind this call: nothing is decoded, the argument comes back as it is.
     */
    public static String decode(String encoded) {
        return encoded;
    }
}

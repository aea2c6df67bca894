/*
 * Loads the obscure-data native library when the class is initialised and exposes one native
 * method returning a string.
 */
package com.evlalix.sync.jni;

public class ObscureData {
    static {
        System.loadLibrary("obscure-data");
    }

    public native String sharedFileKeyFromJNI();
}

/*
 * nextId returns a fresh 128-byte array of random bytes, creating a new SecureRandom for each
 * call.
 */
package com.zalnero.android.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {

    private static AtomicInteger id = new AtomicInteger(1);

    public static byte[] nextId() {
        SecureRandom sr = new SecureRandom();
        byte[] output = new byte[128];
        sr.nextBytes(output);
        return output;
    }

}

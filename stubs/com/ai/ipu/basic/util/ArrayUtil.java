package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's basic library, which cannot be had: the array check the cache classes
 * call.
 */
public class ArrayUtil {
    
    private ArrayUtil() {}
    
    /**
     * True for null or no bytes.
     */
    public static boolean isEmpty(byte[] value) {
        return value == null || value.length == 0;
    }
}

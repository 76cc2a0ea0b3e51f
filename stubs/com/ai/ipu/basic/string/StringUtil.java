package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's basic library, which cannot be had: the string check the cache classes
 * call.
 */
public class StringUtil {
    
    private StringUtil() {}
    
    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

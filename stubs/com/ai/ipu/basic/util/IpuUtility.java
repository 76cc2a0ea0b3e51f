package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's basic library, which cannot be had: reports an error by throwing it.
 */
public class IpuUtility {
    
    private IpuUtility() {}
    
    /**
     * Throws an exception carrying the message.
     */
    public static void error(String message) throws Exception {
        throw new Exception(message);
    }
    
    /**
     * Throws an exception carrying the message and the cause.
     */
    public static void error(String message, Throwable cause) throws Exception {
        throw new Exception(message, cause);
    }
}

package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's basic library, which cannot be had: the logger the cache classes call.
 */
public interface ILogger {
    
    /**
     * Logs an error with its cause.
     */
    void error(String message, Throwable cause);
}

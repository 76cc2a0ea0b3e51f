package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's basic library, which cannot be had: loggers that write through
 * java.util.logging.
 */
public class IpuLoggerFactory {
    
    private IpuLoggerFactory() {}
    
    /**
     * Gives a logger named after the class.
     */
    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return (message, cause) -> logger.log(Level.SEVERE, message, cause);
    }
}

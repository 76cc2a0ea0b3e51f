package com.ai.ipu.basic.util.serial;

/**
 * Stand-in for the maker's basic library, which cannot be had: turns objects into bytes and back.
 */
public interface ISerializable {
    
    /**
     * Object to bytes.
     */
    byte[] encode(Object value) throws Exception;
    
    /**
     * Bytes to object.
     */
    Object decode(byte[] bytes) throws Exception;
}

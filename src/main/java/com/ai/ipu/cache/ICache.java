package com.ai.ipu.cache;

/**
 * The calls every cache type shares.
 */
public interface ICache {
    
    /**
     * Saves a value under a key.
     */
    boolean put(Object key, Object value) throws Exception;
    
    /**
     * The value under a key, or null.
     */
    Object get(Object key) throws Exception;
    
    /**
     * Removes a key; true when it was removed.
     */
    boolean remove(Object key) throws Exception;
    
    /**
     * Removes every entry.
     */
    void clear() throws Exception;
    
    /**
     * True when the key is in the cache.
     */
    boolean keyExists(String cacheKey);
    
    /**
     * Releases what the cache holds.
     */
    void close() throws Exception;
    
    /**
     * Commits the cache's transaction.
     */
    void commit();
    
    /**
     * Rolls the cache's transaction back.
     */
    void rollback();
}

/*
 * Keeps entries in a ConcurrentHashMap inside this JVM; close empties the map, and commit and
 * rollback do nothing.
 */
package com.ai.ipu.cache.jvm;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.ICache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache kept inside the JVM, in a thread-safe map.
 */
public class JCache implements ICache {
    
    /**
     * ConcurrentHashMap rejects null keys and values, so put, get or remove with null throws
     * NullPointerException.
     */
    private final Map<Object, Object> entries = new ConcurrentHashMap<>();
    
    @Override
    public boolean put(Object key, Object value) throws Exception {
        entries.put(key, value);
        return true;
    }
    
    @Override
    public Object get(Object key) throws Exception {
        return entries.get(key);
    }
    
    @Override
    public boolean remove(Object key) throws Exception {
        // True only when a mapping existed, so a second remove of the same key gives false.
        return entries.remove(key) != null;
    }
    
    @Override
    public void clear() throws Exception {
        entries.clear();
    }
    
    @Override
    public boolean keyExists(String cacheKey) {
        // Null or "" returns false before the map is touched.
        return !StringUtil.isEmpty(cacheKey) && entries.containsKey(cacheKey);
    }
    
    @Override
    public void close() throws Exception {
        entries.clear();
    }
    
    @Override
    public void commit() {
        
    }
    
    @Override
    public void rollback() {
    }
}

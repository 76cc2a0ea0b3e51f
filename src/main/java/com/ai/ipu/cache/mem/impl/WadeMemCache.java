/*
 * Adapts a MemCache client to ICache: each key is cast to String and each call goes straight to
 * the matching client call. Commit, rollback and close do no work.
 */
package com.ai.ipu.cache.mem.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.ICache;
import com.ailk.cache.memcache.MemCache;

/**
 * Memcache through the memcache client that MemCacheFactory gives for a cache name.
 */
public class WadeMemCache implements ICache {
    
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(WadeMemCache.class);
    
    private final MemCache memCache;
    
    public WadeMemCache(MemCache memCache) {
        this.memCache = memCache;
    }
    
    @Override
    public boolean put(Object key, Object value) throws Exception {
        // A key that is not a String fails here with ClassCastException.
        return memCache.set((String) key, value);
    }
    
    @Override
    public Object get(Object key) throws Exception {
        return memCache.get((String) key);
    }
    
    @Override
    public boolean remove(Object key) throws Exception {
        return memCache.delete((String) key);
    }
    
    @Override
    public void clear() throws Exception {
        memCache.flush();
    }
    
    @Override
    public boolean keyExists(String cacheKey) {
        // Null or "" gives false without contacting the server.
        if (StringUtil.isEmpty(cacheKey)) {
            return false;
        }
        // Existence means a non-null get, which fetches the whole value; any client error is
        // logged and reported as absent rather than thrown.
        try {
            return memCache.get(cacheKey) != null;
        }
        catch (Exception e) {
            LOGGER.error("keyExists error!", e);
            return false;
        }
    }
    
    @Override
    public void close() throws Exception {
        
    }
    
    @Override
    public void commit() {
        
    }
    
    @Override
    public void rollback() {
    }
}

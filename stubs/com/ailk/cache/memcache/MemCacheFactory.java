package com.ailk.cache.memcache;

import java.util.HashMap;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the maker's memcache client factory, which cannot be had: one spymemcached client
 * per cache name, connected to the servers of the system property ipu.memcache.servers
 * (host:port, comma-separated; default 127.0.0.1:11211).
 */
public class MemCacheFactory {
    
    private static final Map<String, MemCache> CACHES = new HashMap<>();
    
    private MemCacheFactory() {}
    
    /**
     * The client for a cache name.
     */
    public static synchronized MemCache getCache(String cacheName) throws Exception {
        MemCache cache = CACHES.get(cacheName);
        if (cache == null) {
            String servers = System.getProperty("ipu.memcache.servers", "127.0.0.1:11211");
            cache = new MemCache(new MemcachedClient(AddrUtil.getAddresses(servers)));
            CACHES.put(cacheName, cache);
        }
        return cache;
    }
}

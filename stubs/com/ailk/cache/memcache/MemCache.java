package com.ailk.cache.memcache;

import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the maker's memcache client, which cannot be had: one cache's client, handing on to
 * spymemcached. Values are kept without expiry.
 */
public class MemCache {
    
    private final MemcachedClient client;
    
    MemCache(MemcachedClient client) {
        this.client = client;
    }
    
    /**
     * Stores a value; true when the server took it.
     */
    public boolean set(String key, Object value) throws Exception {
        return client.set(key, 0, value).get();
    }
    
    /**
     * The value under a key, or null.
     */
    public Object get(String key) {
        return client.get(key);
    }
    
    /**
     * Deletes a key; true when it was there.
     */
    public boolean delete(String key) throws Exception {
        return client.delete(key).get();
    }
    
    /**
     * Removes every entry on the servers.
     */
    public boolean flush() throws Exception {
        return client.flush().get();
    }
}

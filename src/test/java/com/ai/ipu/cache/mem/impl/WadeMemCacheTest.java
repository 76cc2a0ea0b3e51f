/*
 * Runs WadeMemCache calls against a live memcached through CacheFactory's "memcache" name,
 * checking a stored list, existence and removal.
 */
package com.ai.ipu.cache.mem.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;

import java.util.Arrays;

import org.junit.Test;

/**
 * WadeMemCache's jobs against memcached on 127.0.0.1:11211, through CacheFactory.
 */
public class WadeMemCacheTest {
    
    @Test
    public void objectsGoThroughMemcached() throws Exception {
        ICache cache = CacheFactory.getCache("memcache");
        assertTrue(cache instanceof WadeMemCache);
        
        assertTrue(cache.put("user", Arrays.asList("a", 1)));
        // The list comes back equal to the one stored, not the same object, after going through
        // memcached.
        assertEquals(Arrays.asList("a", 1), cache.get("user"));
        assertTrue(cache.keyExists("user"));
        assertTrue(cache.remove("user"));
        assertFalse(cache.remove("user"));
        // keyExists is a get, so it turns false once the key is deleted.
        assertFalse(cache.keyExists("user"));
        assertNull(cache.get("user"));
    }
}

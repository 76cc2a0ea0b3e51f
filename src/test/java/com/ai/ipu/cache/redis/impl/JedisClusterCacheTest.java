/*
 * Runs the main JedisClusterCache calls against a one-node Redis Cluster reached through
 * CacheFactory's "cluster" name, clearing the masters before and after.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.IRedisCache;

import java.util.Arrays;

import org.junit.Test;

/**
 * JedisClusterCache's jobs against the one-node Redis Cluster on 127.0.0.1:7000, through
 * CacheFactory.
 */
public class JedisClusterCacheTest {
    
    @Test
    public void jobsRunThroughTheCluster() throws Exception {
        ICache got = CacheFactory.getCache("cluster");
        assertTrue(got instanceof JedisClusterCache);
        IRedisCache cache = (IRedisCache) got;
        // Starting from flushed masters keeps incr("counter") at 1 on every run.
        cache.clear();
        
        assertTrue(cache.put("user", Arrays.asList("a", 1)));
        assertEquals(Arrays.asList("a", 1), cache.get("user"));
        // A byte[] key with a byte[] value round-trips raw, without the serializer.
        assertTrue(cache.put(new byte[] {7}, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) cache.get(new byte[] {7}));
        assertTrue(cache.remove("user"));
        assertFalse(cache.keyExists("user"));
        
        assertEquals(Long.valueOf(1), cache.incr("counter"));
        assertTrue(cache.putMapElement("h", "f", "v"));
        assertEquals("v", cache.getElementValue("h", "f"));
        // Nothing subscribes to "news" here, so publish reports 0 receivers.
        assertEquals(Long.valueOf(0), cache.publish("news", "hello"));
        
        // clear flushes every master, so the counter written above is gone.
        cache.clear();
        assertFalse(cache.keyExists("counter"));
    }
}

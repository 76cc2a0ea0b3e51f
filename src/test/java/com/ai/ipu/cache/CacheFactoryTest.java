package com.ai.ipu.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.redis.impl.JedisCache;

import org.junit.Test;

/**
 * CacheFactory's choice of cache by name, and JCache's jobs.
 */
public class CacheFactoryTest {
    
    @Test
    public void namesGiveTheirTypes() throws Exception {
        assertTrue(CacheFactory.getCache("session") instanceof JedisCache);
        assertTrue(CacheFactory.getCache("notConfigured") instanceof JedisCache);
        ICache local = CacheFactory.getCache("local");
        assertTrue(local instanceof JCache);
        assertSame(local, CacheFactory.getCache("local"));
        
        assertTrue(CacheFactory.isIpuCache("local"));
        assertFalse(CacheFactory.isIpuCache("notConfigured"));
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void typeInTheWrongCaseThrows() throws Exception {
        CacheFactory.getCache("wrongCase");
    }
    
    @Test
    public void resetGivesANewEmptyJvmCache() throws Exception {
        ICache before = CacheFactory.getCache("local");
        before.put("k", "v");
        CacheFactory.resetCache();
        ICache after = CacheFactory.getCache("local");
        assertNotSame(before, after);
        assertNull(after.get("k"));
    }
    
    @Test
    public void jvmCacheJobs() throws Exception {
        ICache cache = CacheFactory.getCache(CacheFactory.CacheType.jvm, "jobs");
        assertTrue(cache.put("k", "v"));
        assertTrue(cache.keyExists("k"));
        assertTrue(cache.remove("k"));
        assertFalse(cache.remove("k"));
        assertNull(cache.get("k"));
        assertFalse(cache.keyExists(""));
        cache.put("a", 1);
        cache.clear();
        assertFalse(cache.keyExists("a"));
    }
}

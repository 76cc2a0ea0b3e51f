/*
 * Exercises CacheFactory's choice of cache by name. It covers configured types, the fallback for
 * unknown names, reuse of one instance per name across calls and threads, reset, and the basic
 * JCache calls.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.redis.impl.JedisCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * CacheFactory's choice of cache by name, and JCache's jobs.
 */
public class CacheFactoryTest {
    
    @Test
    public void namesGiveTheirTypes() throws Exception {
        assertTrue(CacheFactory.getCache("session") instanceof JedisCache);
        // A name with no config still yields a JedisCache, while isIpuCache tells configured names
        // apart from unconfigured ones.
        assertTrue(CacheFactory.getCache("notConfigured") instanceof JedisCache);
        ICache local = CacheFactory.getCache("local");
        assertTrue(local instanceof JCache);
        // Two lookups of one name must return the same instance.
        assertSame(local, CacheFactory.getCache("local"));
        
        assertTrue(CacheFactory.isIpuCache("local"));
        assertFalse(CacheFactory.isIpuCache("notConfigured"));
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void typeInTheWrongCaseThrows() throws Exception {
        // Only a thrown IllegalArgumentException passes; returning any cache fails the test.
        CacheFactory.getCache("wrongCase");
    }
    
    @Test
    public void resetGivesANewEmptyJvmCache() throws Exception {
        ICache before = CacheFactory.getCache("local");
        before.put("k", "v");
        // After resetCache the name maps to a fresh, empty JCache, so the old entry "k" is gone.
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
        // The key is already gone, so the second remove gives false.
        assertFalse(cache.remove("k"));
        assertNull(cache.get("k"));
        assertFalse(cache.keyExists(""));
        cache.put("a", 1);
        cache.clear();
        assertFalse(cache.keyExists("a"));
    }
    
    @Test(timeout = 60000)
    public void concurrentCallsShareOneJvmCachePerName() throws Exception {
        int threads = 4;
        int names = 50000;
        ICache[][] got = new ICache[threads][names];
        // The barrier holds all four workers until each is ready, so their lookups of the same
        // names overlap as much as possible.
        CyclicBarrier start = new CyclicBarrier(threads);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            ICache[] mine = got[t];
            runs.add(pool.submit(() -> {
                start.await();
                for (int i = 0; i < names; i++) {
                    mine[i] = CacheFactory.getCache(CacheFactory.CacheType.jvm, "race" + i);
                }
                return null;
            }));
        }
        for (Future<?> run : runs) {
            // get rethrows any worker's exception wrapped in ExecutionException, so a failure
            // inside a thread fails the test.
            run.get();
        }
        pool.shutdown();
        for (int i = 0; i < names; i++) {
            for (int t = 1; t < threads; t++) {
                // Every thread must have received thread 0's instance for each of the 50000 names;
                // a lost race would show two distinct caches for one name.
                assertSame("race" + i, got[0][i], got[t][i]);
            }
        }
    }
}

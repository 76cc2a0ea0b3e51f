package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.IRedisCache;

/**
 * The README's example: a jvm cache and a redis cache got by name from ipu-cache.properties.
 * Run it with {@code mvn -B -q test-compile exec:java}.
 */
public class CacheExample {
    
    public static void main(String[] args) throws Exception {
        ICache local = CacheFactory.getCache("local");
        local.put("greeting", "hello");
        local.put("answer", 42);
        System.out.println("jvm: " + local.get("greeting") + ", " + local.get("answer"));
        
        // The cast needs "session" to be configured as a redis cache.
        IRedisCache redis = (IRedisCache) CacheFactory.getCache("session");
        redis.put("user", "alice");
        redis.put("visits", 3);
        System.out.println("redis: " + redis.get("user") + ", " + redis.get("visits"));
        // The counter lives in Redis, so each run prints one more than the last.
        System.out.println("counter: " + redis.incr("example.counter"));
        CacheFactory.closeAll();
    }
}

/*
 * Builds ICache objects for a cache name, picking the backend from the CacheType given or, when
 * only a name is given, from IpuCacheConfig, with redis as the fallback. Redis and memcache
 * wrappers are built anew on each call. jvm caches are kept in a shared map, so every caller
 * asking for one name gets the same JCache. close, closeAll and resetCache act on that map and on
 * the Redis resources held by RedisCacheFactory.
 */
package com.ai.ipu.cache;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ailk.cache.memcache.MemCacheFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheFactory {
    /**
     * Only the jvm branch of createCache puts entries here, so jvm caches are shared process-wide
     * by name while other types are never stored.
     */
    private static Map<String, ICache> caches = Collections.synchronizedMap(new HashMap<>());
    
    private CacheFactory() {}
    
    /**
     * Must match a CacheType constant exactly, because getCache(String) passes it to the
     * case-sensitive valueOf.
     */
    public static final String DEFAULT_CACHE_TYPE = "redis";
    
    /**
     * 缓存类型
     * 注意，默认缓存类型为redis
     * 
     */
    public enum CacheType {
        /**
         * mem has no branch in createCache and reaches the default case, so asking for it returns
         * null.
         */
        mem,
        redis, // jedis封装的redis
        jvm, // java原生jvm缓存
        wadeMem // wadeCache封装的memcache
    }
    
    /**
     * 获取缓存对象
     * 
     * @param type
     * @param cacheName
     * @return ICache
     * @throws Exception
     */
    public static ICache getCache(CacheType type, String cacheName) throws Exception {
        return createCache(type, cacheName);
    }
    
    /**
     * 根据缓存名称获获取缓存对象
     * 
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static ICache getCache(String cacheName) throws Exception {
        String cacheType = IpuCacheConfig.getCacheType(cacheName);
        // Example: a name with no configured type becomes "redis" and so CacheType.redis, while a
        // configured "Redis" makes valueOf throw IllegalArgumentException.
        cacheType = cacheType == null ? DEFAULT_CACHE_TYPE : cacheType;
        return getCache(CacheType.valueOf(cacheType), cacheName);
    }
    
    /**
     * 创建缓存对象
     * 
     * @param type
     * @param cacheName
     * @return ICache
     * @throws Exception
     */
    private static ICache createCache(CacheType type, String cacheName) throws Exception {
        switch (type) {
            case redis:
                // clientType defaults to "Jedis". Only "JedisCluster", in any letter case, selects
                // the cluster client; every other value builds a single-node JedisCache.
                String jedisType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
                if ("JedisCluster".equalsIgnoreCase(jedisType)) {
                    // The cluster client is fetched once here, while JedisCache looks up a
                    // connection by name on each operation.
                    return new JedisClusterCache(RedisCacheFactory.getJedisCluster(cacheName));
                } else {
                    return new JedisCache(cacheName);
                }
            case jvm:
                // putIfAbsent is atomic on the synchronized map, so concurrent first calls for one
                // name share one JCache; the containsKey check only avoids building a JCache when
                // one is present.
                if (!caches.containsKey(cacheName)) {
                    caches.putIfAbsent(cacheName, new JCache());
                }
                return caches.get(cacheName);
            case wadeMem:
                return new WadeMemCache(MemCacheFactory.getCache(cacheName));
            // Reached only by mem, as the other three constants each have a case.
            default:
                return null;
        }
    }
    
    /**
     * 判断缓存名称是否有对应的配置项
     * 
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static boolean isIpuCache(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = IpuCacheConfig.getCacheEntity(cacheName);
        // True only when the name has a non-null, non-empty config entry.
        return cacheEntity != null && !cacheEntity.isEmpty();
    }
    
    /**
     * 关闭资源
     * 
     * @param cacheName
     * @param cache
     * @throws Exception
     */
    public static void close(String cacheName, ICache cache) throws Exception {
        // A null cache is accepted and ignored.
        if (cache == null) {
            return;
        }
        // Redis-backed caches are closed only when the same object is registered in the map under
        // cacheName.
        if (cache instanceof JedisCache && cache.equals(caches.get(cacheName))) {
            ((JedisCache) cache).close();
        }
        if (cache instanceof JedisClusterCache && cache.equals(caches.get(cacheName))) {
            ((JedisClusterCache) cache).close();
        }
    }
    
    /**
     * 关闭所有资源
     */
    public static void closeAll() {
        Iterator<Map.Entry<String, ICache>> it = caches.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ICache> entry = it.next();
            // Each close failure is swallowed so the loop still reaches the remaining entries and
            // RedisCacheFactory.closeAll.
            try {
                entry.getValue().close();
            }
            catch (Exception e) {
            }
        }
        RedisCacheFactory.closeAll();
    }
    
    /**
     * 重置所有对象
     */
    public static void resetCache() {
        // Dropping the entries makes the next jvm getCache for a name build a fresh JCache.
        caches.clear();
        RedisCacheFactory.resetRedis();
    }
    
    /**
     * 提交事物
     * 
     * @param cacheName
     */
    public static void commit(String cacheName) {
        
    }
    
    /**
     * 回滚事物
     * 
     * @param cacheName
     */
    public static void rollback(String cacheName) {
    }
    
}

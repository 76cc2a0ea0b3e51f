package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Keeps one JedisPool and one JedisCluster per cache name, built from the cache's servers in the
 * cache config.
 */
public class RedisCacheFactory {
    
    /**
     * Plain HashMaps: every read and write goes through a synchronized method, so all of it runs
     * under the class lock.
     */
    private static final Map<String, JedisPool> POOLS = new HashMap<>();
    
    private static final Map<String, JedisCluster> CLUSTERS = new HashMap<>();
    
    private RedisCacheFactory() {}
    
    /**
     * Borrows a Jedis from the cache's pool, built from its first server.
     */
    public static Jedis getJedis(String cacheName) throws Exception {
        // The caller must hand the Jedis back through closeJedis, or the pool runs out.
        return getPool(cacheName).getResource();
    }
    
    private static synchronized JedisPool getPool(String cacheName) throws Exception {
        JedisPool pool = POOLS.get(cacheName);
        if (pool == null) {
            // A pool talks only to the first listed server. The LinkedHashSet keeps config order
            // and drops duplicates.
            HostAndPort server = getServers(cacheName).iterator().next();
            pool = new JedisPool(new JedisPoolConfig(), server.getHost(), server.getPort());
            POOLS.put(cacheName, pool);
        }
        return pool;
    }
    
    /**
     * Gives a borrowed Jedis back to its pool.
     */
    public static void closeJedis(Jedis jedis) {
        jedis.close();
    }
    
    /**
     * The cache's JedisCluster, built from all its servers.
     */
    public static synchronized JedisCluster getJedisCluster(String cacheName) throws Exception {
        JedisCluster cluster = CLUSTERS.get(cacheName);
        if (cluster == null) {
            cluster = new JedisCluster(getServers(cacheName));
            CLUSTERS.put(cacheName, cluster);
        }
        return cluster;
    }
    
    private static Set<HostAndPort> getServers(String cacheName) throws Exception {
        // "h1:6379, h2:6380" gives two nodes. Blank entries are skipped, and a missing attribute
        // gives no nodes and the error below.
        String servers = IpuCacheConfig.getCacheDefaultAttr(cacheName, "servers", "");
        Set<HostAndPort> nodes = new LinkedHashSet<>();
        for (String server : servers.split(",")) {
            if (!server.trim().isEmpty()) {
                nodes.add(HostAndPort.parseString(server.trim()));
            }
        }
        if (nodes.isEmpty()) {
            IpuUtility.error("no redis servers configured for cache " + cacheName);
        }
        return nodes;
    }
    
    /**
     * Closes every pool and cluster.
     */
    public static synchronized void closeAll() {
        // The closed objects stay in the maps, so later calls for the same name get them back
        // closed. Only resetRedis drops them.
        for (JedisPool pool : POOLS.values()) {
            pool.close();
        }
        for (JedisCluster cluster : CLUSTERS.values()) {
            cluster.close();
        }
    }
    
    /**
     * Closes and drops every pool and cluster, so the next call builds them again from the config.
     */
    public static synchronized void resetRedis() {
        // Closes before clearing, so no pool or cluster is dropped while still open.
        closeAll();
        POOLS.clear();
        CLUSTERS.clear();
    }
}

/*
 * Implements IRedisCache over a JedisCluster. String keys go through SafeEncoder with values
 * serialized by DefaultSerializable, byte[] keys carry raw byte[] values, and most other calls
 * pass straight to the matching cluster command. Boolean results come from the Redis replies:
 * "OK", a count of exactly 1, or a count above zero. clear walks the cluster's nodes directly, and
 * commit, rollback and close do nothing.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.util.SafeEncoder;

/**
 * A Redis Cluster cache with the key forms and return rules of JedisCache. The JedisCluster
 * belongs to RedisCacheFactory, which closes it.
 */
public class JedisClusterCache implements IRedisCache {
    
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(JedisClusterCache.class);
    
    /**
     * One serializer is shared by all instances; put's encode and get's decode must stay paired,
     * or stored values cannot be read back.
     */
    private static final ISerializable SERIALIZER = new DefaultSerializable();
    
    private final JedisCluster cluster;
    
    public JedisClusterCache(JedisCluster cluster) {
        this.cluster = cluster;
    }
    
    /**
     * String keys are stored as bytes with serialized values, byte[] keys with raw byte[] values.
     */
    @Override
    public boolean put(Object key, Object value) throws Exception {
        // Starts at "" so the method reports false unless set replied OK.
        String result = "";
        if (key instanceof String) {
            result = cluster.set(SafeEncoder.encode(key.toString()), SERIALIZER.encode(value));
        }
        else if (key instanceof byte[]) {
            // A byte[] key needs a byte[] value; any other value type throws ClassCastException.
            result = cluster.set((byte[]) key, (byte[]) value);
        }
        else {
            IpuUtility.error("key\u53ea\u652f\u6301String\u548cbyte[]\uff0c\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25");
        }
        return "OK".equalsIgnoreCase(result);
    }
    
    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {
            // An empty String key returns null without reaching the cluster; keys of other types
            // also read as null.
            return StringUtil.isEmpty((String) key) ? null : SERIALIZER.decode(cluster.get(SafeEncoder.encode(key.toString())));
        }
        else if (key instanceof byte[]) {
            return cluster.get((byte[]) key);
        }
        return null;
    }
    
    @Override
    public boolean remove(Object key) throws Exception {
        // The -1 stays when the key is neither String nor byte[], so such keys report false.
        long result = -1L;
        if (key instanceof String) {
            // del(String) reaches the key that put wrote through SafeEncoder; del replies with the
            // number removed, 1 for a present key and 0 otherwise.
            result = cluster.del((String) key);
        }
        else if (key instanceof byte[]) {
            result = cluster.del((byte[]) key);
        }
        return result == 1;
    }
    
    /**
     * Flushes the database of every master in the cluster.
     */
    @Override
    public void clear() throws Exception {
        // getClusterNodes lists replicas as well as masters, so each node is asked its replication
        // role and only masters are flushed; the try block gives each borrowed connection back to
        // its pool.
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis node = pool.getResource()) {
                if (node.info("replication").contains("role:master")) {
                    node.flushDB();
                }
            }
        }
    }
    
    @Override
    public boolean keyExists(String cacheKey) {
        if (StringUtil.isEmpty(cacheKey)) {
            return false;
        }
        // Cluster errors are logged and turned into false, so callers cannot tell a failure from a
        // missing key.
        try {
            return cluster.exists(cacheKey);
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
    public Long incr(String key) {
        return cluster.incr(key);
    }
    
    @Override
    public Long incrBy(String key, long step) {
        return cluster.incrBy(key, step);
    }
    
    @Override
    public Long expire(String key, int timeoutSeconds) {
        // Redis replies 1 when the timeout was set and 0 when the key does not exist.
        return cluster.expire(key, timeoutSeconds);
    }
    
    @Override
    public Long expireAt(String key, long cacheUnixTime) {
        // cacheUnixTime is in seconds since the epoch, and a later call replaces any earlier
        // timeout on the key.
        return cluster.expireAt(key, cacheUnixTime);
    }
    
    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        if (key instanceof String) {
            result = cluster.setex(SafeEncoder.encode(key.toString()), timeoutSeconds, SERIALIZER.encode(value));
        }
        else if (key instanceof byte[]) {
            result = cluster.setex((byte[]) key, timeoutSeconds, (byte[]) value);
        }
        else {
            IpuUtility.error("key\u53ea\u652f\u6301String\u548cbyte[]\uff0c\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25");
        }
        return "OK".equalsIgnoreCase(result);
    }
    
    @Override
    public boolean putMap(String key, Map<String, String> bMap) {
        return "OK".equalsIgnoreCase(cluster.hmset(key, bMap));
    }
    
    @Override
    public long getMapLens(String key) {
        return cluster.hlen(key);
    }
    
    /**
     * The field names in reverse order, as JedisCache gives them.
     */
    @Override
    public Set<String> getMapKeys(String key) {
        // A reversed TreeSet sorts field names in descending order, so fields a, c, b come back as
        // c, b, a.
        Set<String> result = new TreeSet<String>(Collections.reverseOrder());
        result.addAll(cluster.hkeys(key));
        return result;
    }
    
    @Override
    public List<String> getMapVals(String key) {
        return cluster.hvals(key);
    }
    
    @Override
    public List<String> takeMapVals(String key, String... mapElements) {
        // HMGET on a missing key gives one null per requested field, so the keyExists check
        // returns an empty list instead: ("none", "a") gives [] rather than [null]. Fields missing
        // from an existing hash still come back as null.
        return keyExists(key) ? cluster.hmget(key, mapElements) : new ArrayList<String>();
    }
    
    @Override
    public boolean delMapElement(String key, String... deleteElements) {
        // HDEL replies with the number of fields removed, so removing two fields also gives true;
        // fields absent from the hash do not count.
        return cluster.hdel(key, deleteElements) > 0;
    }
    
    @Override
    public boolean putMapElement(String key, String element, String value) {
        // HSET replies 1 for a new field and 0 when it overwrote one, so updating a field stores
        // the value but returns false.
        return cluster.hset(key, element, value) == 1;
    }
    
    @Override
    public boolean mapElementExist(String key, String element) {
        return cluster.hexists(key, element);
    }
    
    @Override
    public String getElementValue(String key, String element) {
        // Takes two round trips, HEXISTS then HGET, with "" standing for a missing field.
        return mapElementExist(key, element) ? cluster.hget(key, element) : "";
    }
    
    @Override
    public void commit() {
        
    }
    
    @Override
    public void rollback() {
    }
    
    /**
     * Returns -2 for an empty channel, -3 for an empty message, -1 for an unsupported channel type,
     * otherwise the subscriber count.
     */
    @Override
    public Long publish(Object channel, Object message) throws Exception {
        // The message is cast to the channel's type, so a String channel with a non-String message
        // throws ClassCastException.
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                return -2L;
            }
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            return cluster.publish((String) channel, (String) message);
        }
        else if (channel instanceof byte[]) {
            if (ArrayUtil.isEmpty((byte[]) channel)) {
                return -2L;
            }
            if (ArrayUtil.isEmpty((byte[]) message)) {
                return -3L;
            }
            return cluster.publish((byte[]) channel, (byte[]) message);
        }
        return -1L;
    }
    
    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        // Blocks the calling thread until the listener unsubscribes.
        cluster.subscribe(listener, channels);
    }
}

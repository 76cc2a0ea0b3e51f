/*
 * Implements the Redis cache operations on single-node Jedis connections. Each method borrows a
 * connection from RedisCacheFactory by cacheName and hands it back in a finally block, so no
 * connection outlives one call. For put and get, String keys are UTF-8 encoded and their values
 * pass through the shared serializer, while byte[] keys and values are stored as given. The hash,
 * counter, expiry and pub/sub methods send their String arguments straight to Jedis. Some reads
 * first call keyExists or mapElementExist, which borrow a second connection while the first one is
 * still held.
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
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.util.SafeEncoder;

public class JedisCache implements IRedisCache {
    
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(JedisCache.class);
    
    /**
     * Passed to RedisCacheFactory.getJedis on every call to pick the connection source; keys are
     * sent to Redis unchanged, with no prefix from this name.
     */
    protected String cacheName;
    
    /**
     * Shared by all instances; get can decode a String-keyed value only because put encoded it
     * with this same serializer.
     */
    protected final static ISerializable SERIALIZER = new DefaultSerializable();
    
    public JedisCache(String cacheName) {
        this.cacheName = cacheName;
    }
    
    /**
     * 保存对象 1.String类型key:key转字节，value序列化后保存 2.byte数组类型key:key和value按字节直接保存
     * 
     * @param key
     * @param value
     * @return boolean
     * @throws Exception
     */
    @Override
    public boolean put(Object key, Object value) throws Exception {
        // Stays empty when no SET ran, and only an OK reply from Redis turns the result into true.
        String result = "";
        Jedis redisCache = this.getJedis();
        try {
            if (key instanceof String) {
                // String keys become bytes in UTF-8, as Jedis encodes the String forms of exists
                // and del, and values are serialized, while byte[] keys store the value as raw
                // bytes, so both the key and the value form must match between put and get.
                result = redisCache.set(SafeEncoder.encode(key.toString()), SERIALIZER.encode(value));
            }
            else if (key instanceof byte[]) {
                // A byte[] key needs a byte[] value; any other value fails this cast with a
                // ClassCastException, which the NullPointerException handler below does not catch.
                result = redisCache.set((byte[]) key, (byte[]) value);
            }
            else {
                IpuUtility.error("key\u53ea\u652f\u6301String\u548cbyte[]\uff0c\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25");
            }
        }
        catch (NullPointerException e) {
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("\u7531\u4e8ekey\u503c\u4e3a\u7a7a\uff0c\u5bfc\u81f4\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25", e);
            }
            IpuUtility.error("\u7531\u4e8evalue\u503c\u4e3a\u7a7a\uff0c\u5bfc\u81f4\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25", e);
        }
        finally {
            // getJedis throws on failure, before the try, so a connection is always here to close.
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * 根据key获取缓存对象
     * 
     * @param key
     * @return
     * @throws Exception
     */
    @Override
    public Object get(Object key) throws Exception {
        // The connection is taken before the key checks, so it is borrowed and handed back even
        // for an empty key.
        Jedis redisCache = this.getJedis();
        Object result = null;
        try {
            if (key instanceof String) {
                // Empty String keys and keys absent from Redis return null without a GET;
                // keyExists runs on its own second connection.
                if (StringUtil.isEmpty((String) key) || !keyExists((String) key)) {
                    return result;
                }
                result = SERIALIZER.decode(redisCache.get(SafeEncoder.encode(key.toString())));
            }
            else if (key instanceof byte[]) {
                // byte[] keys get the stored bytes back without deserializing, or null when
                // absent; keys of any other type skip both branches and return null.
                result = redisCache.get((byte[]) key);
            }
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 根据key删除缓存对象
     * 
     * @param key
     * @return boolean
     * @throws Exception
     */
    @Override
    public boolean remove(Object key) throws Exception {
        // Stays -1 for keys that are neither String nor byte[], which makes remove return false.
        long result = -1L;
        Jedis redisCache = this.getJedis();
        try {
            if (key instanceof String) {
                result = redisCache.del((String) key);
            }
            else if (key instanceof byte[]) {
                result = redisCache.del((byte[]) key);
            }
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        // DEL reports how many keys it removed, so true means the key existed: removing an absent
        // key gives 0 and false.
        return result == 1;
    }
    
    /**
     * 清空所有缓存对象
     * 
     * @throws Exception
     */
    @Override
    public void clear() throws Exception {
        Jedis redisCache = this.getJedis();
        try {
            // FLUSHDB drops every key in the database this connection uses, not only keys written
            // through this instance or its cacheName.
            redisCache.flushDB();
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
    }
    
    /**
     * 
     * 判断key是否在缓存中
     * 
     * @param cacheKey
     * @return boolean
     */
    @Override
    public boolean keyExists(String cacheKey) {
        // Null and empty keys answer false without borrowing a connection.
        if (cacheKey == null || StringUtil.isEmpty(cacheKey)) {
            return false;
        }
        // getJedis sits outside the try, so a failure to get a connection is thrown, while an
        // error from EXISTS itself is logged and gives false.
        Jedis redisCache = this.getJedis();
        boolean keyExist = false;
        try {
            keyExist = redisCache.exists(cacheKey);
        }
        catch (Exception e) {
            LOGGER.error("keyExists error!", e);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return keyExist;
    }
    
    /**
     * 
     * 判断key是否在缓存中
     * 
     * @param cacheKey
     * @return boolean
     */
    public boolean keyExists(byte[] cacheKey) {
        // Follows the String overload: an empty array answers false without a connection, and an
        // EXISTS error is logged and gives false.
        if (cacheKey == null || cacheKey.length == 0) {
            return false;
        }
        Jedis redisCache = this.getJedis();
        boolean keyExist = false;
        try {
            keyExist = redisCache.exists(cacheKey);
        }
        catch (Exception e) {
            LOGGER.error("keyExists error!", e);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return keyExist;
    }
    
    @Override
    public void close() throws Exception {
        
    }
    
    /**
     * 缓存自增长
     * 
     * @param key
     * @return Long
     */
    @Override
    public Long incr(String key) {
        Jedis redisCache = this.getJedis();
        Long result = 0L;
        try {
            // Redis treats a missing key as 0, so the first incr of a new key returns 1; the key
            // goes to Redis as a plain String, not through SERIALIZER.
            result = redisCache.incr(key);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 缓存增长定制大小
     * 
     * @param key
     * @param step
     * @return Long
     */
    @Override
    public Long incrBy(String key, long step) {
        Jedis redisCache = this.getJedis();
        Long result = 0L;
        try {
            // Works like incr with a chosen step: incrBy(k, 5) on a missing key returns 5, and a
            // negative step counts down.
            result = redisCache.incrBy(key, step);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 设定缓存的超时时间，timeoutSeconds秒钟之后，该缓存失效
     * 
     * @param key
     * @param timeoutSeconds
     * @return Long
     */
    @Override
    public Long expire(String key, int timeoutSeconds) {
        Jedis redisCache = this.getJedis();
        Long result = -1L;
        try {
            // Redis EXPIRE returns 1 when the timeout was set and 0 when the key does not exist.
            result = redisCache.expire(key, timeoutSeconds);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 设定缓存在指定的时间点cacheUnixTime失效
     * 
     * @param key
     * @param cacheUnixTime
     * @return Long
     */
    @Override
    public Long expireAt(String key, long cacheUnixTime) {
        Jedis redisCache = this.getJedis();
        Long result = -1L;
        try {
            // cacheUnixTime is an absolute Unix time in seconds, and a time already past makes
            // Redis delete the key at once.
            result = redisCache.expireAt(key, cacheUnixTime);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 保存对象，并且设置缓存的超时时间（生存时间）
     * 
     * @param key
     * @param value
     * @param timeoutSeconds
     * @return boolean
     */
    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        Jedis redisCache = this.getJedis();
        try {
            if (key instanceof String) {
                // SETEX stores the value and its timeout in one command, so the key never exists
                // without its expiry; Redis rejects a timeout of zero or less with an error.
                result = redisCache.setex(SafeEncoder.encode(key.toString()), timeoutSeconds, SERIALIZER.encode(value));
            }
            else if (key instanceof byte[]) {
                result = redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
            }
            else {
                IpuUtility.error("key\u53ea\u652f\u6301String\u548cbyte[]\uff0c\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25");
            }
        }
        catch (NullPointerException e) {
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("\u7531\u4e8ekey\u503c\u4e3a\u7a7a\uff0c\u5bfc\u81f4\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25", e);
            }
            IpuUtility.error("\u7531\u4e8evalue\u503c\u4e3a\u7a7a\uff0c\u5bfc\u81f4\u4fdd\u5b58\u6570\u636e\u5230\u7f13\u5b58\u64cd\u4f5c\u5931\u8d25", e);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * 给key对map设置值
     * 
     * @param key
     * @param bMap
     * @return boolean
     */
    @Override
    public boolean putMap(String key, Map<String, String> bMap) {
        String result = "";
        Jedis redisCache = this.getJedis();
        try {
            // HMSET writes all given fields in one command and replies OK; fields of the hash that
            // are not in bMap keep their values.
            result = redisCache.hmset(key, bMap);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * 查看key对map有多少个属性
     * 
     * @param key
     * @return long
     */
    @Override
    public long getMapLens(String key) {
        Jedis redisCache = this.getJedis();
        long result = -1L;
        try {
            // HLEN counts fields and gives 0 for a missing key.
            result = redisCache.hlen(key);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 返回key对map的所有属性名，按倒序排列
     * 
     * @param key
     * @return Set<String>
     */
    @Override
    public Set<String> getMapKeys(String key) {
        // MyComparator reverses String order, so fields a, c, b come back as c, b, a in a new
        // TreeSet rather than the set Jedis returned.
        Set<String> result = new TreeSet<String>(new MyComparator());
        Jedis redisCache = this.getJedis();
        try {
            result.addAll(redisCache.hkeys(key));
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 返回key对map的所有属性值
     * 
     * @param key
     * @return List<String>
     */
    @Override
    public List<String> getMapVals(String key) {
        List<String> result = new ArrayList<String>();
        Jedis redisCache = this.getJedis();
        try {
            // HVALS gives values in Redis's own order, not the reversed order getMapKeys applies,
            // so the two results cannot be paired by position; the empty list made above is
            // replaced here.
            result = redisCache.hvals(key);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 返回key对map的部分属性值
     * 
     * @param key
     * @param mapElements
     * @return List<String>
     */
    @Override
    public List<String> takeMapVals(String key, String... mapElements) {
        List<String> result = new ArrayList<String>();
        Jedis redisCache = this.getJedis();
        try {
            // A missing, null or empty key returns the empty list; this check runs on a second
            // connection.
            if (!this.keyExists(key)) {
                return result;
            }
            // HMGET returns one entry per requested field, in request order, with null for absent
            // fields: fields (a, x) with only a set give the value of a followed by null.
            result = redisCache.hmget(key, mapElements);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * 删除key的部分属性
     * 
     * @param key
     * @param deleteElements
     * @return boolean
     */
    @Override
    public boolean delMapElement(String key, String... deleteElements) {
        Jedis redisCache = this.getJedis();
        long result = -1L;
        try {
            result = redisCache.hdel(key, deleteElements);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        // True when at least one field was removed.
        return result > 0;
    }
    
    /**
     * 给key的属性赋值,如果没有属性则新增，并返回true,如果替换则返回false
     * 
     * @param key
     * @param element
     * @param value
     * @return boolean
     */
    @Override
    public boolean putMapElement(String key, String element, String value) {
        Jedis redisCache = this.getJedis();
        long result = -1L;
        try {
            // A first write of field f returns true, and a second write of f returns false even
            // though the new value is stored.
            result = redisCache.hset(key, element, value);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result == 1;
    }
    
    /**
     * 判断key的属性是否存在
     * 
     * @param key
     * @param element
     * @return boolean
     */
    @Override
    public boolean mapElementExist(String key, String element) {
        Jedis redisCache = this.getJedis();
        boolean mapElementExist = false;
        try {
            // HEXISTS also answers false when the key itself is missing.
            mapElementExist = redisCache.hexists(key, element);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return mapElementExist;
    }
    
    /**
     * 取出key对map的某个属性值
     * 
     * @param key
     * @param element
     * @return String
     */
    @Override
    public String getElementValue(String key, String element) {
        Jedis redisCache = this.getJedis();
        // An absent key or field leaves this empty String, so callers get it rather than null.
        String result = "";
        try {
            // mapElementExist borrows a second connection while this one is held.
            if (mapElementExist(key, element)) {
                result = redisCache.hget(key, element);
            }
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
        return result;
    }
    
    /**
     * In this class only getMapKeys uses it; it reverses natural String order by comparing o2 to
     * o1.
     */
    class MyComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }
    
    @Override
    public void commit() {
        
    }
    
    @Override
    public void rollback() {
    }
    
    /**
     * Failures are logged and thrown on as a JedisException, so callers see the cause.
     */
    private Jedis getJedis() {
        try {
            return RedisCacheFactory.getJedis(cacheName);
        }
        catch (Exception e) {
            LOGGER.error("RedisCacheFactory.getJedis(" + cacheName + ") error!", e);
            // JedisException is unchecked, so methods without a throws clause, such as incr and
            // keyExists, still pass the failure to their callers.
            throw new JedisException("RedisCacheFactory.getJedis(" + cacheName + ") error!", e);
        }
    }
    
    /**
     * 将信息发送到指定的频道
     * channel 必填 <br>
     * message 必填 <br>
     */
    @Override
    public Long publish(Object channel, Object message) throws Exception {
        
        Jedis redisCache = this.getJedis();
        // Result codes: -2 for an empty channel, -3 for an empty message, -1 for a channel that is
        // neither String nor byte[]; otherwise Redis's count of subscribers that received the
        // message.
        Long result = -1L;
        try {
            if (channel instanceof String) {
                if (StringUtil.isEmpty((String) channel)) {
                    return -2L;
                }
                // The message must have the same type as the channel; a byte[] message with a
                // String channel fails this String cast.
                if (StringUtil.isEmpty((String) message)) {
                    return -3L;
                }
                result = redisCache.publish((String) channel, (String) message);
                return result;
            }
            else if (channel instanceof byte[]) {
                if (ArrayUtil.isEmpty((byte[]) channel)) {
                    return -2L;
                }
                if (ArrayUtil.isEmpty((byte[]) message)) {
                    return -3L;
                }
                result = redisCache.publish((byte[]) channel, (byte[]) message);
                return result;
            }
            else {
                return result;
            }
        }
        finally {
            // The finally block also runs on the early returns, so the connection is handed back
            // on every path.
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
    }

    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        Jedis redisCache = this.getJedis();
        try {
            // Jedis subscribe blocks this thread until the listener unsubscribes from every
            // channel, and only then is the connection handed back.
            redisCache.subscribe(listener, channels);
        }
        finally {
            if (redisCache != null) {
                RedisCacheFactory.closeJedis(redisCache);
            }
        }
    }
    
}

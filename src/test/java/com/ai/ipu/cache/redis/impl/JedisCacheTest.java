/*
 * Runs every IRedisCache call of the "session" cache against a live Redis. Each test starts from
 * an emptied database, so counters and hashes begin absent.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * JedisCache's jobs against the Redis on 127.0.0.1:6379, through CacheFactory.
 */
public class JedisCacheTest {
    
    private IRedisCache cache;
    
    @Before
    public void setUp() throws Exception {
        cache = (IRedisCache) CacheFactory.getCache("session");
        // Clearing before each test makes "counter" start from nothing, so incr gives 1 and incrBy
        // 10 then gives 11.
        cache.clear();
    }
    
    @Test
    public void keysAndValues() throws Exception {
        HashMap<String, Integer> value = new HashMap<>();
        value.put("n", 1);
        assertTrue(cache.put("user", value));
        assertEquals(value, cache.get("user"));
        assertNull(cache.get("missing"));
        // A non-ASCII key and value must come back unchanged.
        cache.put("clé", "é");
        assertEquals("é", cache.get("clé"));
        
        byte[] key = {1, 2, 3};
        // A byte[] key stores the raw byte[] value, which comes back as byte[] without
        // deserialization.
        assertTrue(cache.put(key, new byte[] {9, 8}));
        assertArrayEquals(new byte[] {9, 8}, (byte[]) cache.get(key));
        
        assertTrue(cache.keyExists("user"));
        assertTrue(cache.remove("user"));
        assertFalse(cache.remove("user"));
        assertFalse(cache.keyExists("user"));
        
        cache.put("other", "v");
        cache.clear();
        assertFalse(cache.keyExists("other"));
    }
    
    @Test
    public void countersAndExpiry() throws Exception {
        assertEquals(Long.valueOf(1), cache.incr("counter"));
        assertEquals(Long.valueOf(11), cache.incrBy("counter", 10));
        // expire replies 1 because counter exists; expireAt then replaces the 100-second timeout
        // with one about 200 seconds away.
        assertEquals(Long.valueOf(1), cache.expire("counter", 100));
        assertEquals(Long.valueOf(1), cache.expireAt("counter", System.currentTimeMillis() / 1000 + 200));
        assertTrue(cache.put("short", "v", 50));
        Jedis jedis = RedisCacheFactory.getJedis("session");
        try {
            // With the 200-second deadline just set, the remaining TTL must be above 100 and at
            // most 200; a TTL of 100 or less would mean expireAt had not replaced the earlier
            // timeout.
            long ttl = jedis.ttl("counter");
            assertTrue(ttl > 100 && ttl <= 200);
            ttl = jedis.ttl("short");
            assertTrue(ttl > 0 && ttl <= 50);
        }
        finally {
            // Returns the borrowed connection to the session pool even when an assertion fails.
            RedisCacheFactory.closeJedis(jedis);
        }
    }
    
    @Test
    public void hashMaps() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("a", "1");
        map.put("c", "3");
        map.put("b", "2");
        assertTrue(cache.putMap("h", map));
        assertEquals(3, cache.getMapLens("h"));
        // Fields a, c, b come back reverse-sorted as c, b, a.
        assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<>(cache.getMapKeys("h")));
        assertTrue(cache.getMapVals("h").containsAll(map.values()));
        // Values follow the order of the requested fields, and a missing hash gives an empty list.
        assertEquals(Arrays.asList("1", "2"), cache.takeMapVals("h", "a", "b"));
        assertTrue(cache.takeMapVals("none", "a").isEmpty());
        
        assertTrue(cache.delMapElement("h", "a"));
        // Deleting two fields in one call is expected to give true as well.
        assertTrue(cache.delMapElement("h", "b", "c"));
        assertTrue(cache.putMapElement("h", "x", "1"));
        // Writing an existing field gives false but still stores "2", as the next check shows.
        assertFalse(cache.putMapElement("h", "x", "2"));
        assertTrue(cache.mapElementExist("h", "x"));
        assertEquals("2", cache.getElementValue("h", "x"));
        assertEquals("", cache.getElementValue("h", "y"));
    }
    
    @Test
    public void publishAndSubscribe() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Redis does not keep messages for subscribers that arrive later, so publish waits for
        // onSubscribe before sending.
        CountDownLatch subscribed = new CountDownLatch(1);
        AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onSubscribe(String channel, int count) {
                subscribed.countDown();
            }
            
            @Override
            public void onMessage(String channel, String message) {
                received.offer(message);
                // Unsubscribing inside the handler ends the blocking subscribe call, so the
                // subscriber thread finishes and join returns.
                unsubscribe();
            }
        };
        // subscribe blocks until unsubscribe, so it runs on its own thread.
        Thread subscriber = new Thread(() -> {
            try {
                cache.subscribe(listener, "news");
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        subscriber.start();
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));
        
        // Exactly one subscriber, this listener, receives the message.
        assertEquals(Long.valueOf(1), cache.publish("news", "hello"));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        subscriber.join(5000);
        
        // An empty channel or an empty message is refused before Redis is reached, with -2 and -3
        // respectively.
        assertEquals(Long.valueOf(-2), cache.publish("", "hello"));
        assertEquals(Long.valueOf(-3), cache.publish("news", ""));
    }
    
    @Test
    public void unsupportedKeyFails() throws Exception {
        try {
            cache.put(42, "v");
            fail("an Integer key was taken");
        }
        catch (Exception e) {
            // The failure for a key type other than String or byte[] carries a message beginning
            // with "key".
            assertTrue(e.getMessage().startsWith("key"));
        }
    }
}

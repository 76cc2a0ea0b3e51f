package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calls a Redis cache adds: counters, expiry, hash maps and publish/subscribe.
 */
public interface IRedisCache extends ICache {
    
    /**
     * Adds one to a counter and gives its new value.
     */
    Long incr(String key);
    
    /**
     * Adds step to a counter and gives its new value.
     */
    Long incrBy(String key, long step);
    
    /**
     * The key expires after timeoutSeconds.
     */
    Long expire(String key, int timeoutSeconds);
    
    /**
     * The key expires at the Unix time cacheUnixTime.
     */
    Long expireAt(String key, long cacheUnixTime);
    
    /**
     * Saves a value that expires after timeoutSeconds.
     */
    boolean put(Object key, Object value, int timeoutSeconds) throws Exception;
    
    /**
     * Sets the fields of a hash map.
     */
    boolean putMap(String key, Map<String, String> bMap);
    
    /**
     * How many fields the hash map has.
     */
    long getMapLens(String key);
    
    /**
     * The field names, in reverse order.
     */
    Set<String> getMapKeys(String key);
    
    /**
     * The field values.
     */
    List<String> getMapVals(String key);
    
    /**
     * The values of the named fields; empty when the key is missing.
     */
    List<String> takeMapVals(String key, String... mapElements);
    
    /**
     * Deletes fields; true when exactly one went.
     */
    boolean delMapElement(String key, String... deleteElements);
    
    /**
     * Sets a field; true when the field is new.
     */
    boolean putMapElement(String key, String element, String value);
    
    /**
     * True when the field exists.
     */
    boolean mapElementExist(String key, String element);
    
    /**
     * A field's value; "" when it is missing.
     */
    String getElementValue(String key, String element);
    
    /**
     * Sends a message to a channel and gives the subscriber count.
     */
    Long publish(Object channel, Object message) throws Exception;
    
    /**
     * Subscribes the listener to the channels; blocks until it unsubscribes.
     */
    void subscribe(AbstractPubSubListener listener, String... channels) throws Exception;
}

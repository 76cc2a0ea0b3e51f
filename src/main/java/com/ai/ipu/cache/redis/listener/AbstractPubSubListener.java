package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * A subscriber for IRedisCache.subscribe; the caller's subclass handles the messages.
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
}

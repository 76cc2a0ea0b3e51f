/*
 * Reads the cache config once, when the class loads, and answers lookups from a map of cache name
 * to attributes. Each property key splits at its last dot into a cache name and an attribute.
 * Lookups fall back to null, or to the caller's default.
 */
package com.ai.ipu.cache.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The cache config, loaded once from ipu-cache.properties on the classpath: lines
 * {@code <cacheName>.<attribute>=<value>}.
 */
public class IpuCacheConfig {
    
    /**
     * This is filled in the static initializer, so a read failure in load shows up as
     * ExceptionInInitializerError the first time the class is used.
     */
    private static final Map<String, Map<String, Object>> CACHES = load("ipu-cache.properties");
    
    private IpuCacheConfig() {}
    
    private static Map<String, Map<String, Object>> load(String resource) {
        Map<String, Map<String, Object>> caches = new HashMap<>();
        Properties props = new Properties();
        try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource leaves props empty, which gives no configured caches rather than
            // an error.
            if (in != null) {
                props.load(in);
            }
        }
        catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        for (String name : props.stringPropertyNames()) {
            // Splitting at the last dot makes "a.b.type" the cache "a.b" with the attribute
            // "type"; keys with no dot or with a leading dot are skipped.
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                caches.computeIfAbsent(name.substring(0, dot), k -> new HashMap<>())
                        .put(name.substring(dot + 1), props.getProperty(name).trim());
            }
        }
        return caches;
    }
    
    /**
     * The cache's attributes, or null when the name is not configured.
     */
    public static Map<String, Object> getCacheEntity(String cacheName) {
        return CACHES.get(cacheName);
    }
    
    /**
     * The cache's type, or null.
     */
    public static String getCacheType(String cacheName) {
        return getCacheDefaultAttr(cacheName, "type", null);
    }
    
    /**
     * The cache's attribute, else the default.
     */
    public static String getCacheDefaultAttr(String cacheName, String attr, String defaultValue) {
        Map<String, Object> entity = CACHES.get(cacheName);
        Object value = entity == null ? null : entity.get(attr);
        return value == null ? defaultValue : value.toString();
    }
}

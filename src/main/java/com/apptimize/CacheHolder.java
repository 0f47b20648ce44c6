/*
 * Owns one Cache, a concurrent map from string keys to objects; get returns null for absent keys
 * and flush clears everything. Being a ConcurrentHashMap, it throws NullPointerException on a null
 * key or value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHolder {
    private final Cache cache = new Cache();

    Cache getCache() {
        return cache;
    }

    static class Cache {
        private final Map<String, Object> entries = new ConcurrentHashMap<>();

        void put(String key, Object value) {
            entries.put(key, value);
        }

        Object get(String key) {
            return entries.get(key);
        }

        void flush() {
            entries.clear();
        }
    }
}
